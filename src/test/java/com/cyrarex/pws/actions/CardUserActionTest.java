package com.cyrarex.pws.actions;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.cyrarex.pws.PWSUser;
import com.cyrarex.pws.blogic.PWSCardUser;
import com.cyrarex.pws.forms.CardUserForm;
import com.utils.common5.filters.UserPrincipalFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.config.impl.ModuleConfigImpl;
import org.junit.Test;

import testutil.Fakes;

/**
 * The card list: a filter submit with several criteria at once, each bound at its own parameter number.
 */
public class CardUserActionTest {

    private static final String C1 = "7000000000000001", C2 = "7000000000000002", C3 = "7000000000000003",
            C4 = "7000000000000004";

    /** Submits the form fields (name, value, ...) as the login and returns the card numbers found. */
    private static List<String> filter(String login, String... fields) throws Exception {
        PWSUser user = new PWSUser(net.elnotia.logic.PWSUser.authUser(login, login, "pws", "127.0.0.1"));
        CardUserForm form = new CardUserForm();
        for (int i = 0; i < fields.length; i += 2) {
            BeanUtils.setProperty(form, fields[i], fields[i + 1]);
        }
        HttpSession session = Fakes.fake(HttpSession.class, "getAttribute",
                Fakes.byFirstArg(Collections.singletonMap(UserPrincipalFilter.USER_ATTRIBUTE, user)));
        HttpServletRequest request = Fakes.fake(HttpServletRequest.class, "getMethod", "POST", "getSession", session);
        ActionMapping mapping = new ActionMapping();
        mapping.setModuleConfig(new ModuleConfigImpl(""));
        mapping.setInput("/pages/cardUser.jsp");
        new CardUserAction().execute(mapping, form, request, null);
        List<String> numbers = new ArrayList<String>();
        for (PWSCardUser card : user.getFilteredCards()) {
            numbers.add(card.getCardNumber());
        }
        return numbers;
    }

    @Test
    public void severalFiltersAtOnce() throws Exception {
        // own cards (3), card LIKE (4), holder contains (5), service list, balance with a comma (6), state (7)
        assertEquals(asList(C1), filter("holder", "cardFilterID", "7", "cardFilter", "0000", "holderFilterID", "1",
                "holderFilter", "ivan", "serviceFilterID", "-1", "srvList", "1, 2", "balanceFilterID", "3",
                "balanceFilter", "120,5", "stateFilterID", "1"));
        // card > (3), holder starts with (4), one service (5), limit (6)
        assertEquals(asList(C2), filter("demo", "cardFilterID", "2", "cardFilter", C1, "holderFilterID", "2",
                "holderFilter", "Petr", "serviceFilterID", "3", "limitFilterID", "3", "limitFilter", "150"));
        // holder option without text: no holder, no parameter; limit (3), state (4)
        assertEquals(asList(C3), filter("demo", "holderFilterID", "3", "limitFilterID", "5", "limitFilter", "100",
                "stateFilterID", "1"));
        // holder ends with (3); a service list that is not a list of numbers adds no criterion
        assertEquals(asList(C4), filter("demo", "holderFilterID", "3", "holderFilter", "Ivan", "serviceFilterID", "-1",
                "srvList", "1) OR (1=1", "stateFilterID", "2"));
    }

    @Test
    public void nonNumericBalanceIsRefusedBeforeTheQuery() {
        assertThrows(NumberFormatException.class, () -> filter("demo", "balanceFilterID", "3", "balanceFilter", "abc"));
    }
}
