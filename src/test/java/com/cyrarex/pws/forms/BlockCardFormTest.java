/*
 * Tests BlockCardForm.validate on a dynamic form built from a FormBeanConfig, with cardId and
 * blockComment filled in and a request handed request parameters, the signed-in demo user as
 * principal, and a session. The session answers the "blockCardList" attribute, the list of earlier
 * requests that the duplicate check reads. failedField reduces each result to the single property
 * that failed, or "" when nothing failed. The demo user is signed in once before all tests and
 * shared by every call.
 */
package com.cyrarex.pws.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyrarex.pws.PWSUser;
import com.cyrarex.pws.blogic.PWSRequestLostCard;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.DynaActionFormClass;
import org.apache.struts.config.FormBeanConfig;
import org.apache.struts.config.FormPropertyConfig;
import org.junit.BeforeClass;
import org.junit.Test;

import testutil.Fakes;

/**
 * BlockCardForm's checks on a lost-card request, in their order.
 */
public class BlockCardFormTest {

    /**
     * Set once by signIn and passed as the principal of every request this class builds.
     */
    private static PWSUser user;

    @BeforeClass
    public static void signIn() throws Exception {
        // Wraps the user from the net.elnotia.logic sign-in in the forms-side PWSUser that the
        // form reads from the principal.
        user = new PWSUser(net.elnotia.logic.PWSUser.authUser("demo", "demo", "pws", "127.0.0.1"));
    }

    private static ActionErrors validate(String cardId, String comment, Map<String, String> params, Object blockCardList) throws Exception {
        FormBeanConfig config = new FormBeanConfig();
        config.setName("blockCardForm");
        config.setType(BlockCardForm.class.getName());
        // Each property gets a type and a string default. Only cardId and blockComment are set
        // below, so sendOC keeps "false".
        config.addFormPropertyConfig(new FormPropertyConfig("cardId", "java.lang.String", ""));
        config.addFormPropertyConfig(new FormPropertyConfig("blockComment", "java.lang.String", ""));
        config.addFormPropertyConfig(new FormPropertyConfig("sendOC", "java.lang.Boolean", "false"));
        BlockCardForm form = (BlockCardForm) DynaActionFormClass.createDynaActionFormClass(config).newInstance();
        form.set("cardId", cardId);
        form.set("blockComment", comment);
        HttpSession session = Fakes.fake(HttpSession.class, "getAttribute",
                Fakes.byFirstArg(Collections.singletonMap("blockCardList", blockCardList)));
        HttpServletRequest request = Fakes.fake(HttpServletRequest.class, "getParameter", Fakes.byFirstArg(params),
                "getUserPrincipal", user, "getSession", session);
        // No ActionMapping is given, so the result depends only on the form's values and on what
        // the request and session answer.
        return form.validate(null, request);
    }

    private static String failedField(String cardId, String comment, Object blockCardList) throws Exception {
        ActionErrors errors = validate(cardId, comment, new HashMap<String, String>(), blockCardList);
        // Asserts that a call never reports more than one error, so properties().next() names the
        // one check that failed.
        assertTrue(errors.size() <= 1);
        return errors.isEmpty() ? "" : (String) errors.properties().next();
    }

    @Test
    public void checksCardDuplicateAndComment() throws Exception {
        // A "sendAll" parameter makes validate return null even though the card id is empty.
        assertNull(validate("", "", Collections.singletonMap("sendAll", "1"), null));
        assertEquals("cardId", failedField("", "", null));
        // "-1000" is refused under cardId, just as an empty card id is.
        assertEquals("cardId", failedField("-1000", "", null));
        // These two card numbers pass the cardId check but are refused under "result".
        assertEquals("result", failedField("7100000000000001", "", null));
        assertEquals("result", failedField("7000000000000004", "", null));
        PWSRequestLostCard unsent = new PWSRequestLostCard("1", "7000000000000001", new Date(), "", 0, 0);
        PWSRequestLostCard sent = new PWSRequestLostCard("2", "7000000000000002", new Date(), "", 0, 1);
        // An earlier request for the same card whose last constructor argument is 0 is reported
        // under "result". The request for card ...02, with 1 there, lets card ...02 through.
        assertEquals("result", failedField("7000000000000001", "", Arrays.asList(unsent, sent)));
        assertEquals("", failedField("7000000000000002", "", Arrays.asList(unsent, sent)));
        // Each of <, >, ", ' and & in the comment fails on blockComment; the assertion message
        // names the case that failed.
        for (String bad : new String[]{"a<b", "a>b", "\"", "'", "&"}) {
            assertEquals(bad, "blockComment", failedField("7000000000000001", bad, null));
        }
        // 41 characters fail and 40 pass, so the comment may hold at most 40 characters.
        assertEquals("blockComment", failedField("7000000000000001", "12345678901234567890123456789012345678901", null));
        assertEquals("", failedField("7000000000000001", "1234567890123456789012345678901234567890", null));
    }
}
