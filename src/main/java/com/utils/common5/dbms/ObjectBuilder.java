package com.utils.common5.dbms;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Builds one object from the current row of a result set.
 */
public interface ObjectBuilder<T> {

    T buildObject(ResultSet rs) throws SQLException, RepositoryException;
}
