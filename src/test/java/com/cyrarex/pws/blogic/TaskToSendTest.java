/*
 * Adds, refuses, deletes and sends a portal user's pending requests of each kind (amount changes,
 * oil, holder changes and lost cards) through TaskToSend. Each step checks both the cached lists
 * or totals and the request_state_id row read straight from the database. After an add a row has
 * state 0, after a send it has state 1, and a deleted row is gone, which state() reports as -1.
 * Reloading the user through authUser rereads the database, which shows a change was stored and
 * not only cached.
 */
package com.cyrarex.pws.blogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.cyrarex.pws.PWSUser;
import com.utils.common5.dbms.DBMSUtilities;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The pending requests of a portal user against the database stand-in. The tests
 * share one database, so they compare with what was there before they began.
 */
public class TaskToSendTest {

    private static final String C1 = "7000000000000001", C2 = "7000000000000002", C3 = "7000000000000003",
            C5 = "7000000000000005";

    private static PWSUser user(String login) throws Exception {
        return new PWSUser(net.elnotia.logic.PWSUser.authUser(login, login, "pws", "127.0.0.1"));
    }

    /** The user's task with every list and the totals loaded, as the pages load them. */
    private static TaskToSend loaded(PWSUser user) throws Exception {
        // Each getter loads its list; an add on a list that is not loaded is reported as
        // ERR_MSG_ID, as the lost-card test shows.
        TaskToSend task = user.getTaskToSend();
        task.getTaskList();
        task.getOilTaskList();
        task.getChangeHolderTaskList();
        task.getBlockCardList();
        task.getTotalTask();
        return task;
    }

    /** The request's state in the database, -1 when it is not there. */
    private static int state(String table, String id) throws Exception {
        // The table name is always a literal from these tests. The id is parsed to int, so a
        // non-numeric id throws before the query runs.
        try (PreparedStatement st = DBMSUtilities.currentConnection()
                .prepareStatement("SELECT request_state_id FROM pws." + table + " WHERE id = ?")) {
            st.setInt(1, Integer.parseInt(id));
            ResultSet rs = st.executeQuery();
            return rs.next() ? rs.getInt(1) : -1;
        }
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list; callers use it right after a successful add.
        return list.get(list.size() - 1);
    }

    /** Key service/changeType -> {not sent, sent}, in the order of the totals list. */
    private static Map<String, double[]> totals(TaskToSend task, List<String> order) {
        Map<String, double[]> map = new HashMap<String, double[]>();
        for (TotalRequestDR row : task.getTotalTask()) {
            String key = row.getServiceId() + "/" + row.getChangeType();
            map.put(key, new double[]{row.getTotalNotSendAmount(), row.getTotalSendAmount()});
            if (order != null) {
                order.add(key);
            }
        }
        return map;
    }

    private static double total(Map<String, double[]> totals, String key, int column) {
        // A key with no row counts as 0, so a service and type with no earlier requests compares
        // from zero.
        return totals.containsKey(key) ? totals.get(key)[column] : 0.0;
    }

    @Test
    public void drAndDdTotalsDeleteAndSend() throws Exception {
        TaskToSend task = loaded(user("demo"));
        Map<String, double[]> before = totals(task, null);
        // Table 1/1 not-sent rises by 100. Type "2" lowers 2/2 not-sent by 30, so from 0 it would
        // reach -30. A fourth argument of 1 puts the 5 into the sent column of 2/1.
        assertEquals(0, task.addTask(C1, "1", 100.0, 0, "1"));
        assertEquals(0, task.addTask(C5, "2", 30.0, 0, "2"));
        assertEquals(0, task.addTask(C1, "2", 5.0, 1, "1"));
        List<String> order = new ArrayList<String>();
        Map<String, double[]> after = totals(task, order);
        assertEquals(total(before, "1/1", 0) + 100, total(after, "1/1", 0), 1e-9);
        assertEquals(total(before, "2/2", 0) - 30, total(after, "2/2", 0), 1e-9);
        assertEquals(total(before, "2/1", 1) + 5, total(after, "2/1", 1), 1e-9);
        // Within service 2, the totals list orders change type 1 before type 2.
        assertTrue(order.indexOf("2/1") < order.indexOf("2/2"));

        assertEquals(0, task.addTask(C5, "2", 10.0, 0, "2"));
        String ddId = last(task.getTaskList()).getId();
        // Type "2" deletes from pws_dd_request and restores the 2/2 total to its value before the
        // add; type "1" deletes from pws_dr_request.
        assertTrue(task.deleteTask(ddId, "2"));
        assertEquals(-1, state("pws_dd_request", ddId));
        assertEquals(total(after, "2/2", 0), total(totals(task, null), "2/2", 0), 1e-9);

        String drId = task.getNotSendTaskList().get(0).getId();
        // sendAllTask stores state 1. Afterwards the not-sent columns of the cached and reloaded
        // totals sum to zero, and each sent column equals the earlier not-sent plus sent. For
        // example, 1/1 with 100 not sent and 0 sent shows 100 sent.
        task.sendAllTask();
        assertEquals(1, state("pws_dr_request", drId));
        Map<String, double[]> sent = totals(task, null);
        Map<String, double[]> reloaded = totals(loaded(user("demo")), null);
        assertEquals(sent.keySet(), reloaded.keySet());
        for (String key : sent.keySet()) {
            assertEquals(0.0, sent.get(key)[0] + reloaded.get(key)[0], 1e-9);
            assertEquals(total(after, key, 0) + total(after, key, 1), sent.get(key)[1], 1e-9);
            assertEquals(sent.get(key)[1], reloaded.get(key)[1], 1e-9);
        }
    }

    @Test
    public void ownCardsUserIsRefusedWithoutPermissionAndSendsOnlyOwnRequests() throws Exception {
        TaskToSend holder = loaded(user("holder"));
        int size = holder.getTaskList().size();
        assertEquals(TaskToSend.ERR_MSG_ID, holder.addTask(C1, "2", 1.0, 0, "2"));
        assertEquals(TaskToSend.ERR_MSG_ID, holder.addChangeHolderTask(C1, "New Name", "Ivanov Ivan", 0));
        assertEquals(size, holder.getTaskList().size());

        TaskToSend demo = loaded(user("demo"));
        assertEquals(0, demo.addTask(C2, "1", 7.0, 0, "1"));
        String otherId = last(demo.getTaskList()).getId();
        assertEquals(0, holder.addTask(C1, "1", 3.0, 0, "1"));
        String ownId = last(holder.getTaskList()).getId();
        // The holder sends only its own request, so demo's request on the other card stays at
        // state 0 until demo deletes it.
        holder.sendAllTask();
        assertEquals(1, state("pws_dr_request", ownId));
        assertEquals(0, state("pws_dr_request", otherId));
        assertTrue(demo.deleteTask(otherId, "1"));
        assertEquals(-1, state("pws_dr_request", otherId));
    }

    @Test
    public void oilRequestsAddRefuseDoubleDeleteAndSend() throws Exception {
        PWSUser demo = user("demo");
        TaskToSend task = loaded(demo);
        assertEquals(0, task.addOIL(C2, "3", 50.0, new Date(), 0));
        String id = last(task.getOilTaskList()).getId();
        // A second oil request for the same card and service is refused while the first is
        // pending, and is allowed again once the first is deleted.
        assertEquals(TaskToSend.ERR_DBL_TASK, task.addOIL(C2, "3", 20.0, new Date(), 0));
        assertTrue(task.deleteOil(id));
        assertEquals(-1, state("pws_oil_request", id));
        assertEquals(0, task.addOIL(C2, "3", 20.0, new Date(), 0));
        id = last(task.getOilTaskList()).getId();
        assertEquals(1, task.getNotOilTaskList().size());
        task.sendAllOil();
        assertEquals(1, state("pws_oil_request", id));
        // A freshly authenticated demo sees no unsent oil requests, so the send was stored.
        assertTrue(user("demo").getTaskToSend().getNotOilTaskList().isEmpty());
    }

    @Test
    public void holderChangeAddDeleteAndSendClearsTheCardLists() throws Exception {
        PWSUser demo = user("demo");
        TaskToSend task = loaded(demo);
        assertEquals(0, task.addChangeHolderTask(C3, "Sm\u00e9th John", null, 0));
        String id = last(task.getChangeHolderTaskList()).getId();
        assertEquals(0, state("pws_ch_holder_request", id));
        assertTrue(task.deleteChangeHolder(id));
        assertEquals(-1, state("pws_ch_holder_request", id));
        assertEquals(0, task.addChangeHolderTask(C3, "Smith John", null, 0));
        id = last(task.getChangeHolderTaskList()).getId();
        // The card list taken before the send must differ afterwards, so sending holder changes
        // replaces the user's card list object.
        List<PWSCard> workCards = demo.getWorkCards();
        task.sendAllChangeHolder();
        assertEquals(1, state("pws_ch_holder_request", id));
        assertTrue(task.getNotChangeHolderTaskList().isEmpty());
        assertNotSame(workCards, demo.getWorkCards());
    }

    @Test
    public void lostCardAddRefuseDoubleDeleteAndSend() throws Exception {
        TaskToSend task = loaded(user("demo"));
        assertEquals(0, task.addBlockCardTask(C3, "lost", 0));
        String id = last(task.getBlockCardList()).getId();
        // A second lost-card request for a card is refused while the first is pending, and, as the
        // last check shows, also after it has been sent.
        assertEquals(TaskToSend.ERR_DBL_TASK, task.addBlockCardTask(C3, "again", 0));
        assertTrue(task.deleteBlockCard(id));
        assertEquals(-1, state("pws_lost_card_request", id));
        assertEquals(0, task.addBlockCardTask(C3, "lost", 0));
        id = last(task.getBlockCardList()).getId();
        task.sendAllBlockCard();
        assertEquals(1, state("pws_lost_card_request", id));
        assertTrue(task.getNotBlockCardTaskList().isEmpty());
        assertEquals(TaskToSend.ERR_DBL_TASK, task.addBlockCardTask(C3, "after send", 0));
        // a request that can't be cached (the list is not loaded) is not reported as created
        assertEquals(TaskToSend.ERR_MSG_ID, user("lnr").getTaskToSend().addBlockCardTask("7100000000000001", "lost", 0));
    }

    @Test
    public void sendAllLeavesNothingToSend() throws Exception {
        TaskToSend task = loaded(user("demo"));
        assertEquals(0, task.addBlockCardTask(C5, "", 0));
        assertEquals(0, task.addOIL(C1, "1", 10.0, new Date(), 0));
        // isAllEmpty is false while any list has an unsent request and true after sendAll, both in
        // the cache and after a reload.
        assertFalse(task.isAllEmpty());
        task.sendAll();
        assertTrue(task.isAllEmpty());
        assertTrue(user("demo").getTaskToSend().isAllEmpty());
    }

    @Test
    public void transTextUsesTheUserLanguage() throws Exception {
        // In Russian the key is returned unchanged.
        assertEquals("ОП", user("demo").getTransText("ОП"));
        // Switches the language of web client 1, which the assertions show is demo's, to English.
        // The finally block restores "ru" even when an assertion fails, since the tests share the
        // database.
        PreparedStatement st = DBMSUtilities.currentConnection()
                .prepareStatement("UPDATE pws.pws_web_client SET lng_id = ? WHERE wbc_id = 1");
        try {
            st.setString(1, "en");
            st.executeUpdate();
            PWSUser en = user("demo");
            assertEquals("Recharge", en.getTransText("ОП"));
            // The overload with a second argument translates a message text as well.
            assertEquals("Wrong card number", en.getTransText("Неверный номер карты", 1));
            // A text with no translation comes back as given.
            assertEquals("Нет перевода", en.getTransText("Нет перевода"));
        } finally {
            st.setString(1, "ru");
            st.executeUpdate();
            st.close();
        }
    }
}
