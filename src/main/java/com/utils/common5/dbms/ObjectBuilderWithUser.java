package com.utils.common5.dbms;

import com.cyrarex.pws.PWSUser;

import java.sql.ResultSet;

/**
 * Builds one object from the current row of a result set, for the given portal user.
 */
public interface ObjectBuilderWithUser<T> {

    T buildObject(ResultSet rs, PWSUser user) throws Exception;
}
