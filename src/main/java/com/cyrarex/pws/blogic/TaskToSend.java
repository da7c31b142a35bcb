/*
 * Keeps one user's pending card requests of four kinds: amount tasks of operation type 1 or 2, OIL
 * tasks, cardholder-name changes and lost-card blocks. Each add method first calls a stored
 * procedure in its own transaction, then appends the new request to an in-memory list, and each
 * delete method runs a delete query before dropping the list entry. The lists start null and are
 * loaded lazily by their getters, so a getter must run before the matching add, delete or send
 * method touches its list. Amount tasks are also summed per service and direction in a sorted map,
 * which getTotalTask creates and calcTotal rebuilds.
 */
package com.cyrarex.pws.blogic;

import com.cyrarex.pws.PWSUser;
import com.cyrarex.pws.PWSUtilities;
import com.utils.common5.dbms.DBMSUtilities;
import com.utils.common5.dbms.Query;
import com.utils.common5.dbms.QueryParams;
import com.utils.common5.dbms.RepositoryException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaskToSend {

    /**
     * Shared by all instances; failures in the DB helpers go to debug level, while the public
     * methods log them at error level.
     */
    private static Log log = LogFactory.getLog(TaskToSend.class);
    /**
     * Returned by the add methods and the DB helpers for any failure, including a missing
     * permission; success in the public add methods is 0.
     */
    public static final int ERR_MSG_ID = -1;
    /**
     * Returned when the block-card or OIL procedure reports a nonzero result code instead of a new
     * request.
     */
    public static final int ERR_DBL_TASK = -2;
    /**
     * State value given to newly built change-holder and lost-card requests.
     */
    private static final int CREATE_STATE_ID = 0;

    /**
     * Keyed by service id plus "aDR" for type 1 or "zDD" otherwise, so the TreeMap places a
     * service's type-1 row before its other row. It stays null until getTotalTask creates it, and
     * putTotalDelayedTask and calcTotal need it to exist.
     */
    TreeMap<String, TotalRequestDR> totalDelayedTaskMap;
    /**
     * Null until getTaskList loads it; addTask, deleteTask, sendAllTask and calcTotal use the
     * field directly.
     */
    private List<PWSRequestDR> delayedTaskList;
    private List<PWSRequestOIL> oilTaskList;
    private List<PWSRequestChHolder> changeHolderTaskList;
    private List<PWSRequestLostCard> blockCardTaskList; 
    private PWSUser user;
    
    /**
     * Only stores the user; every list and the totals map start out null.
     */
    public TaskToSend(PWSUser user) {
        this.user = user;
    }

    public static String setUTFText(String text){
        if(text == null)
            return null;
        StringBuffer buffer = new StringBuffer();
        Integer[] codes = {214, 231, 237, 250, 252, 233, 243, 225, 241, 246, 205, 218, 201, 211, 193, 209, 234, 232, 224, 226, 249, 251, 239, 235, 199, 220};
        List<Integer>  codesList = Arrays.asList(codes);
        // Steps one char at a time, but codePointAt reads a full code point at each index.
        for (int i = 0; i < text.length(); i++) {
            int code = text.codePointAt(i);
            if ( (code > 255 && (code <= (0x0400 -1) || code >= 0x0500)) || codesList.contains(code) )
                buffer.append("\\u"+String.format ("%04x",code));
            else buffer.append(text.charAt(i));
        }
        return buffer.toString();
    }

    /**
     * Adds one amount task to its total row. Type 1 counts +amount and any other type counts
     * -amount. A new row puts the signed amount in its first amount argument when send status is 0
     * and in its second otherwise. An existing row adds it to the sent total when status is 1 and
     * to the not-sent total otherwise. Example: service S1, type 2, amount 40, status 0 and no row
     * yet gives key "S1zDD" with -40 and 0.0.
     */
    private void putTotalDelayedTask(PWSRequestDR delayedTask) throws Exception {
        String codeType;
        int sign = (delayedTask.getTypeOper() == 1) ? 1 : -1;
        codeType = (delayedTask.getTypeOper() == 1) ? "aDR" : "zDD";
        String keyTotalRow = delayedTask.getServiceID() + codeType;
        TotalRequestDR totalRow = totalDelayedTaskMap.get(keyTotalRow);
        if (totalRow == null) {
            if (delayedTask.getSendStatus() == 0) {
                totalRow = new TotalRequestDR(
                        delayedTask.getServiceName(),
                        sign*delayedTask.getAmount(),
                        0.0,
                        delayedTask.getChangeType(),
                        delayedTask.getIsCurrency(),
                        user,
                        delayedTask.getServiceID());
            } else {
                totalRow = new TotalRequestDR(
                        delayedTask.getServiceName(),
                        0.0,
                        sign*delayedTask.getAmount(),
                        delayedTask.getChangeType(),
                        delayedTask.getIsCurrency(),
                        user,
                        delayedTask.getServiceID());
            }
            totalDelayedTaskMap.put(keyTotalRow, totalRow);
        } else {
            if (delayedTask.getSendStatus() == 1) {
                totalRow.plusTotalSendAmount(sign*delayedTask.getAmount());
                log.info(" plusTotalSendAmount delayedTask.getAmount() = " + delayedTask.getAmount());
            } else {
                totalRow.plusTotalNotSendAmount(sign*delayedTask.getAmount());
                log.info("plusTotalNotSendAmount delayedTask.getAmount() = " + delayedTask.getAmount());
            }
        }
    }

    /**
     * Reverses a task's signed amount on its row, but only in the not-sent total, whatever the
     * task's send status. A missing row is ignored.
     */
    private void removeTaskFromTotal(PWSRequestDR delayedTask) {
        String codeType;
        int sign = (delayedTask.getTypeOper() == 1) ? 1 : -1;
        codeType = (delayedTask.getTypeOper() == 1) ? "aDR" : "zDD";
        String keyTotalRow = delayedTask.getServiceID() + codeType;
        TotalRequestDR totalRow = totalDelayedTaskMap.get(keyTotalRow);
        if (totalRow != null) {
            totalRow.minusTotalNotSendAmount(sign*delayedTask.getAmount());
        }

    }

    /**
     * Creates a type 1 ("createDR") or type 2 ("createDD") request and returns the id from
     * p_new_id. Any other type throws inside the try, so like any failure it ends in a rollback
     * and ERR_MSG_ID rather than an exception.
     */
    private int delayedTaskToDB(String cardId, String serviceId, Double value, int sendOC, int typeOper) throws RepositoryException {
        CallableStatement stat = null;

        Connection con = DBMSUtilities.currentConnection();
        int newTaskID;
        try {
            // Auto-commit is turned off so the procedure's work is committed or rolled back as one
            // unit; the finally block turns it back on for the shared connection.
            con.setAutoCommit(false);
            Query proc;   
            String queryName = "";
            if (typeOper == 1 ) {
                queryName = "createDR";
            } else if(typeOper == 2) {
                queryName = "createDD";
            } else {
                throw new RepositoryException();
            }
            
            proc = PWSUtilities.getQueryRepository().getQuery(queryName);

            stat = con.prepareCall(proc.getQueryText());

            stat.registerOutParameter("p_new_id", Types.INTEGER);
            stat.setString("p_wbc_id", user.getClientId());
            stat.setString("p_card_number", cardId);
            stat.setString("p_service_id_web", serviceId);
            stat.setDouble("p_amount", value);
            stat.setInt("p_send_oc", sendOC);
            stat.setString("p_wbl_id", user.getId());
            stat.execute();
            newTaskID = stat.getInt("p_new_id");
            con.commit();
            return newTaskID;
        } catch (Exception e) {
            log.debug("Error writing to the database: " + e.getMessage());
            try {
                con.rollback();
                return ERR_MSG_ID;
            } catch (SQLException e1) {
                log.debug(e1.getMessage());
                return ERR_MSG_ID;
            }
        } finally {
            try {
                con.setAutoCommit(true);
                if (stat != null) {
                    stat.close();
                }
            } catch (SQLException e) {
                log.debug(e.getMessage());
            }
        }        
    }
    
    /**
     * Inserts a cardholder-name change through named parameters. Both names are escaped by
     * setUTFText first. Any failure is rolled back and returns ERR_MSG_ID; there is no duplicate
     * result here.
     */
    private int changeHolderToDB(String numCard, String holderName, String oldHolderName, int sendOC) throws RepositoryException {
        CallableStatement stat = null;

        Connection con = DBMSUtilities.currentConnection();
        int newTaskID;
        try {
            con.setAutoCommit(false);
            Query proc;
            String queryName = "insChCardHolderReq";
            proc = PWSUtilities.getQueryRepository().getQuery(queryName);
            stat = con.prepareCall(proc.getQueryText());

            stat.registerOutParameter("p_new_id", Types.INTEGER);
            stat.setString("p_client_id_web", user.getClientId());
            stat.setString("p_card_number", numCard);
            stat.setString("p_card_holder_name", setUTFText(holderName));
            stat.setString("p_old_holder_name", setUTFText(oldHolderName));
            stat.setInt("p_send_oc", sendOC);
            stat.setString("p_wbl_id", user.getId());
            stat.execute();
            newTaskID = stat.getInt("p_new_id");
            con.commit();
            return newTaskID;
        } catch (Exception e) {
            log.debug("Error writing to the database: " + e.getMessage());
            try {
                con.rollback();
                return ERR_MSG_ID;
            } catch (SQLException e1) {
                log.debug(e1.getMessage());
                return ERR_MSG_ID;
            }
        } finally {
            try {
                con.setAutoCommit(true);
                if (stat != null) {
                    stat.close();
                }
            } catch (SQLException e) {
                log.debug(e.getMessage());
            }
        }
    }
    
    /**
     * Inserts a lost-card request. Besides p_new_id the procedure returns p_result, and a nonzero
     * result gives ERR_DBL_TASK. The commit happens before the check, so whatever the procedure
     * wrote in that case is committed too.
     */
    private int blockCardToDB(String numCard, String blockComment, int sendOC) throws RepositoryException {
        CallableStatement stat = null;

        Connection con = DBMSUtilities.currentConnection();
        int newTaskID;
        try {
            con.setAutoCommit(false);
            Query proc;
            String queryName = "insLostCardReq";
            proc = PWSUtilities.getQueryRepository().getQuery(queryName);
            stat = con.prepareCall(proc.getQueryText());

            stat.registerOutParameter("p_result", Types.INTEGER);
            stat.registerOutParameter("p_new_id", Types.INTEGER);
            stat.setString("p_client_id_web", user.getClientId());
            stat.setString("p_card_number", numCard);
            stat.setString("p_lost_comment", setUTFText(blockComment));
            stat.setInt("p_send_oc", sendOC);
            stat.setString("p_wbl_id", user.getId());
            stat.execute();
            newTaskID = stat.getInt("p_new_id");
            int result = stat.getInt("p_result");
            con.commit();
            if (result == 0 ) return newTaskID; 
            else {
              return ERR_DBL_TASK;
            }
        } catch (Exception e) {
            log.debug("Error writing to the database: " + e.getMessage());
            try {
                con.rollback();
                return ERR_MSG_ID;
            } catch (SQLException e1) {
                log.debug(e1.getMessage());
                return ERR_MSG_ID;
            }
        } finally {
            try {
                con.setAutoCommit(true);
                if (stat != null) {
                    stat.close();
                }
            } catch (SQLException e) {
                log.debug(e.getMessage());
            }
        }
    }
    
    /**
     * Inserts an OIL request by position. Slot 1 is the result code and slot 9 the new id, both
     * output; slots 2 to 8 carry client id, card, service, amount, the formatted date, the send
     * flag and user id. This order must match the query text, which is logged.
     */
    private int oilToDB(String cardId, String serviceId, Double value, String fmtDateOIL, int sendOC) throws RepositoryException {
        CallableStatement stat = null;

        Connection con = DBMSUtilities.currentConnection();
        int newTaskID;
        try {
            con.setAutoCommit(false);
            Query proc;
            String queryName = "createOIL";
            
            proc = PWSUtilities.getQueryRepository().getQuery(queryName);
            stat = con.prepareCall(proc.getQueryText());
            log.info(proc.getQueryText());
            
            stat.registerOutParameter(9, Types.INTEGER);
            stat.registerOutParameter(1, Types.INTEGER);

            
            stat.setString(2, user.getClientId());
            stat.setString(3, cardId);
            stat.setString(4, serviceId);
            stat.setDouble(5, value);
            stat.setString(6, fmtDateOIL);
            stat.setInt(7, sendOC);
            stat.setString(8, user.getId());
            stat.execute();
            newTaskID = stat.getInt(9);
            int result = stat.getInt(1);
            con.commit();
            if (result == 0 ) return newTaskID; 
            else {
              return ERR_DBL_TASK;
            }
        } catch (Exception e) {
            log.debug("Error writing to the database: " + e.getMessage());
            try {
                con.rollback();
                return ERR_MSG_ID;
            } catch (SQLException e1) {
                log.debug(e1.getMessage());
                return ERR_MSG_ID;
            }
        } finally {
            try {
                con.setAutoCommit(true);
                if (stat != null) {
                    stat.close();
                }
            } catch (SQLException e) {
                log.debug(e.getMessage());
            }
        }
    }
    
    /**
     * Marks every pending request of one kind for the client as sent. The callers use kind 0 for
     * amount tasks, 1 for OIL, 2 for holder changes and 3 for block-card requests.
     */
    private void sendDelayedTasksToOC(int typeTask) throws RepositoryException {
       
        DBMSUtilities.executeUpdate(PWSUtilities.getQueryRepository().getQuery("sendDelayedTasksToOCDispatch"), new QueryParams(user.getClientId(), typeTask));

    }
    
    /**
     * Variant limited to one cardholder. The holder id must parse as an int, and a
     * NumberFormatException is not a RepositoryException, so it passes through the callers' catch
     * blocks.
     */
    private void sendDelayedTasksToOC(int typeTask, String holderID) throws RepositoryException {
        
        int holderIDint = Integer.parseInt(holderID);
       
        DBMSUtilities.executeUpdate(PWSUtilities.getQueryRepository().getQuery("sendDelayedTasksToOCDispatchOwn"),
                new QueryParams(user.getClientId(), holderIDint, typeTask));

    }

    /**
     * Each delete query takes the request id and the acting user's id.
     */
    private void delDRRequest(String idDR) throws RepositoryException {
       
        DBMSUtilities.executeUpdate(PWSUtilities.getQueryRepository().getQuery("delDRRequest"), new QueryParams(idDR, user.getId()));

    }

    private void delDDRequest(String idDD) throws RepositoryException {
       
        DBMSUtilities.executeUpdate(PWSUtilities.getQueryRepository().getQuery("delDDRequest"), new QueryParams(idDD, user.getId()));

    }

    private void delOILRequest(String idOil) throws RepositoryException {
        DBMSUtilities.executeUpdate(PWSUtilities.getQueryRepository().getQuery("delOILRequest"), new QueryParams(idOil, user.getId()));
    }
    
    private void delChHolderRequest(String idChHolder) throws RepositoryException {
        DBMSUtilities.executeUpdate(PWSUtilities.getQueryRepository().getQuery("delChCardHolderRequest"), new QueryParams(idChHolder, user.getId()));
    }
    
    private void delLostCardRequest(String idLostCard) throws RepositoryException {
        DBMSUtilities.executeUpdate(PWSUtilities.getQueryRepository().getQuery("delLostCardRequest"), new QueryParams(idLostCard, user.getId()));
    }
    
    /**
     * Rebuilds the totals from the current task list, so it needs both the map and delayedTaskList
     * to exist. A task that fails is logged and skipped, so the rest are still counted.
     */
    public void calcTotal() {
        totalDelayedTaskMap.clear();
        for (PWSRequestDR task : delayedTaskList) {
            try {
                this.putTotalDelayedTask(task);
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
    }

    /**
     * Returns 0 on success, ERR_MSG_ID when the user may not create OIL requests or on any error,
     * and ERR_DBL_TASK when the procedure reports one. Only a stored request is added to
     * oilTaskList.
     */
    public int addOIL(String numCard, String serviceId, double value, Date dateOIL, int sendOC) {
        try {
            
            if (!user.isAllowcreateoil()) {
                return ERR_MSG_ID;
            }

            // Builds a 14-digit string: four-digit year, then two digits each for month, day,
            // 24-hour hour, minute and second.
            String fmtDateOIL = String.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS", dateOIL);
            
            int newOilId = oilToDB(numCard, serviceId, value, fmtDateOIL, sendOC);
            if (newOilId == ERR_MSG_ID) {
                return ERR_MSG_ID;
            }
            if (newOilId == ERR_DBL_TASK) {
                return ERR_DBL_TASK;
            }
            // The card and purse are taken from the user's cache, so a card number or service the
            // user lacks fails here after the database insert; the catch then returns ERR_MSG_ID.
            PWSCard card = user.getCard(numCard);
            PWSPurse purse = card.getPurse(serviceId);
            PWSRequestOIL oil = new PWSRequestOIL(
                    String.valueOf(newOilId),
                    numCard,
                    purse.getServiceName(),
                    value,
                    Calendar.getInstance().getTime(),
                    purse.getQuota(),
                    card.getCardholderName(),
                    dateOIL,
                    purse.isCurrency(),
                    sendOC);
            oilTaskList.add(oil);
            return 0;
        } catch (RepositoryException e){
            log.error(e.getMessage());
            return ERR_MSG_ID;
        } catch (Exception e) {
            log.error(e.getMessage());
            return ERR_MSG_ID;
        }
    }
    
    /**
     * Returns 0 or ERR_MSG_ID; the change-holder procedure never produces ERR_DBL_TASK.
     */
    public int addChangeHolderTask(String numCard, String newHolderName, String oldHolderName, int sendOC) {
        try {
            if (!user.isAllowChangeHolder()) {
                return ERR_MSG_ID;
            }
            int newId = changeHolderToDB(numCard, newHolderName, oldHolderName, sendOC);
            if (newId == ERR_MSG_ID) {
                return ERR_MSG_ID;
            }
            PWSCard card = user.getCard(numCard);
            // The old name here comes from the cached card; oldHolderName only goes to the
            // database.
            PWSRequestChHolder task = new PWSRequestChHolder(
                    String.valueOf(newId), 
                    numCard, 
                    newHolderName, 
                    card.getCardholderName(),    
            Calendar.getInstance().getTime(),
            CREATE_STATE_ID,
            sendOC);
            task.setSendStatus(sendOC);
            changeHolderTaskList.add(task);
            // With sendOC 1 the request goes out at once, so the user's card collections are
            // cleared here, as sendAllChangeHolder also does.
            if (sendOC == 1) {
                user.clearFilteredCards();
                user.clearWorkCards();
                user.clearCards();
                user.clearWorkCardsWithElectrPurse();
            }
        } catch (RepositoryException e){
            log.error(e.getMessage());
            return ERR_MSG_ID;
        } catch (Exception e) {
            log.error(e.getMessage());
            return ERR_MSG_ID;
        }
        return 0;        
    } 
    
    /**
     * Same pattern as addOIL: a permission check, a database insert that may give ERR_DBL_TASK,
     * then an append to blockCardTaskList. The comment is stored as given, unescaped, in memory.
     */
    public int addBlockCardTask(String numCard, String blockComment, int sendOC) {
        try {
            if (!user.isAllowLostCard()) {
                return ERR_MSG_ID;
            }
            int newId = blockCardToDB(numCard, blockComment, sendOC);
            if (newId == ERR_MSG_ID) {
                return ERR_MSG_ID;
            }
            if (newId == ERR_DBL_TASK) {
                return ERR_DBL_TASK;
            }
            PWSRequestLostCard task = new PWSRequestLostCard(
                String.valueOf(newId), 
                numCard, 
                Calendar.getInstance().getTime(),
                blockComment,
                CREATE_STATE_ID,
                sendOC);
            blockCardTaskList.add(task);
        } catch (RepositoryException e){
            log.error(e.getMessage());
            return ERR_MSG_ID;
        } catch (Exception e) {
            log.error(e.getMessage());
            return ERR_MSG_ID;
        }
        return 0;        
    } 
    
    
    
    
    /**
     * Type "1" needs the create-DR permission and "2" the create-DD one. Any other number skips
     * the check but still ends in ERR_MSG_ID from delayedTaskToDB, and non-numeric text fails in
     * parseInt, which is caught. The task goes into delayedTaskList and then into the totals, so
     * both must already exist.
     */
    public int addTask(String numCard, String serviceId, Double value ,int sendOC, String typeOperStr) {
        try {
            log.info("typeOperStr = " + typeOperStr);
            int typeOper = Integer.parseInt(typeOperStr);
            if( typeOper == 1 ) {
                if (!user.isAllowcreatedr()) {
                    return ERR_MSG_ID;
                }
            } else if (typeOper == 2) {
                if (!user.isAllowCreateDD()) { 
                    return ERR_MSG_ID;
                }
            }
            int newTaskId = delayedTaskToDB(numCard, serviceId, value, sendOC, typeOper);
            if (newTaskId == ERR_MSG_ID) {
                return ERR_MSG_ID;
            }
            PWSCard card = user.getCard(numCard);
            
            PWSPurse purse = card.getPurse(serviceId);
            // The label is looked up through getTransText under one of two fixed keys, chosen by
            // the type.
            String nameOper = (typeOper == 1) ? user.getTransText("ОП") : user.getTransText("ОС");
            PWSRequestDR delayedTask = new PWSRequestDR(
                    String.valueOf(newTaskId),
                    numCard,
                    purse.getServiceName(),
                    value,
                    Calendar.getInstance().getTime(),
                    nameOper,
                    typeOper,
                    card.getCardholderName(),
                    purse.isCurrency(),
                    purse.getId(),
                    sendOC);
            delayedTaskList.add(delayedTask);

            putTotalDelayedTask(delayedTask);
            return 0;
        } catch (RepositoryException e) {
            log.error(e.getMessage());
            return ERR_MSG_ID;
        } catch (Exception e) {
            log.error(e.getMessage());
            return ERR_MSG_ID;
        }
    }
    
    /**
     * Runs the delete query for type 1 or 2 first, then removes the first list task whose id and
     * type both match and takes its amount off the not-sent total. A type other than 1 or 2 runs
     * no query. The return value only reflects the list, and parseInt errors are not caught here.
     */
    public boolean deleteTask(String idRequestDR, String typeOperStr) {
        log.info("idRequestDR = " + idRequestDR);
        try {
            int typeOper = Integer.parseInt(typeOperStr);
            if (typeOper == 1) {
                this.delDRRequest(idRequestDR);
            } else if (typeOper == 2) {
                this.delDDRequest(idRequestDR);
            }
            for (PWSRequestDR task : delayedTaskList) {
                if (task.getId().equals(idRequestDR) &&  task.getTypeOper() == typeOper ) {
                    removeTaskFromTotal(task);
                    // Returns straight after the removal, so the loop never advances over the
                    // modified list.
                    return delayedTaskList.remove(task);
                }
            }            
            return false;
        } catch (RepositoryException e) {
            log.error(e.getMessage());
            return false;
        }
    }
    
    /**
     * The database delete runs even when no list entry matches, in which case false is returned.
     * This pattern holds for the change-holder and block-card deletes as well.
     */
    public boolean deleteOil(String idOil) {
        try {
            this.delOILRequest(idOil);
            for (PWSRequestOIL oil : oilTaskList) {
                if (oil.getId().equals(idOil)) {
                    return oilTaskList.remove(oil);
                } 
            }
            return false;
        } catch (RepositoryException e) {
            log.error(e.getMessage());
            return false;
        }
    }
    
    public boolean deleteChangeHolder(String id) {
        try {
            this.delChHolderRequest(id);
            for (PWSRequestChHolder task : changeHolderTaskList) {
                if (task.getId().equals(id)) {
                    return changeHolderTaskList.remove(task);
                } 
            }
            return false;
        } catch (RepositoryException e) {
            log.error(e.getMessage());
            return false;
        }
    }
    
    public boolean deleteBlockCard(String id) {
        try {
            this.delLostCardRequest(id);
            for (PWSRequestLostCard task : blockCardTaskList) {
                if (task.getId().equals(id)) {
                    return blockCardTaskList.remove(task);
                } 
            }
            return false;
        } catch (RepositoryException e) {
            log.error(e.getMessage());
            return false;
        }
    }
    
    /**
     * Sends kind 0 for the holder alone or for the whole client, then marks every listed task as
     * sent. calcTotal then rebuilds the rows so the amounts land in their sent totals.
     */
    public void sendAllTask() {
        try {
            if (user.accessOwnCardsOnly()) {
                this.sendDelayedTasksToOC(0, user.getCardHolderId());
            } else {
                this.sendDelayedTasksToOC(0);
            }

           for (PWSRequestDR task: delayedTaskList) {
            task.setSendStatus(1);
           }
           calcTotal();

        } catch (RepositoryException e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Sets send status to 1 on every loaded OIL task once the update succeeds; on a
     * RepositoryException the statuses stay as they were.
     */
    public void sendAllOil() {
        try {
            if (user.accessOwnCardsOnly()) {
                this.sendDelayedTasksToOC(1, user.getCardHolderId());
            } else {
                this.sendDelayedTasksToOC(1);
            }
            for (PWSRequestOIL oil : oilTaskList) {
                oil.setSendStatus(1);
            }            
        } catch (RepositoryException e) {
            log.error(e.getMessage());
        }
    }
    
    /**
     * After the holder changes are dispatched, the user's card collections are cleared as well.
     */
    public void sendAllChangeHolder() {
        try {
            if (user.accessOwnCardsOnly()) {
                this.sendDelayedTasksToOC(2, user.getCardHolderId());
            } else {
                this.sendDelayedTasksToOC(2);
            }
            for (PWSRequestChHolder task : changeHolderTaskList) {
                task.setSendStatus(1);
            }
            user.clearFilteredCards();
            user.clearWorkCards();
            user.clearCards();
            user.clearWorkCardsWithElectrPurse();
        } catch (RepositoryException e) {
            log.error(e.getMessage());
        }
    }
    
    public void sendAllBlockCard() {
        try {
            if ( user.accessOwnCardsOnly() ) {
                this.sendDelayedTasksToOC(3, user.getCardHolderId());
            } else {
                this.sendDelayedTasksToOC(3);
            }
            for (PWSRequestLostCard task : blockCardTaskList) {
                task.setSendStatus(1);
            }
        } catch (RepositoryException e) {
                log.error(e.getMessage());
        }
    }
    
    /**
     * Each step catches its own RepositoryException, so one failing kind does not stop the later
     * ones. Holder changes are sent only when the user is not limited to their own cards.
     */
    public void sendAll() {
        sendAllTask();
        sendAllOil();
        if (!user.accessOwnCardsOnly()) {
            sendAllChangeHolder();
        }
        sendAllBlockCard();
    }
    
    /**
     * Loads once, then returns the same list from then on, so later adds and deletes made here are
     * what callers see. Own-card users get only their holder's requests.
     */
    public List<PWSRequestDR> getTaskList() throws Exception{
        if (delayedTaskList == null) {
            if (user.accessOwnCardsOnly()) {
                delayedTaskList = PWSRequestDR.getRequestsDRtoSendOwn(user);
            } else {
                delayedTaskList = PWSRequestDR.getRequestsDRtoSend(user);
            }
        }
        return delayedTaskList;
    }
    
    public List<PWSRequestOIL> getOilTaskList() throws Exception{
        if (oilTaskList == null) {
            if (user.accessOwnCardsOnly()) {
                oilTaskList = PWSRequestOIL.getRequestsOILtoSendOwn(user);
            } else {
                oilTaskList = PWSRequestOIL.getRequestsOILtoSend(user);
            }
        }
        return oilTaskList;
    }

    public List<PWSRequestChHolder> getChangeHolderTaskList() throws Exception{
        if (changeHolderTaskList == null) {
            if ( user.accessOwnCardsOnly() ) {
                changeHolderTaskList = PWSRequestChHolder.getRequestsChHolderOwn(user);
            } else {
                changeHolderTaskList = PWSRequestChHolder.getRequestsChHolder(user);
            }
            
        }
        return changeHolderTaskList;
    }
    
    public List<PWSRequestLostCard> getBlockCardList() throws Exception{
        if (blockCardTaskList == null) {
            if ( user.accessOwnCardsOnly() ) {
                blockCardTaskList = PWSRequestLostCard.getRequestsLostCardOwn(user);
            } else {
                blockCardTaskList = PWSRequestLostCard.getRequestsLostCard(user);
            }
            
        }
        return blockCardTaskList;
    }    
    
    /**
     * Creates the map on first use and recomputes only when it is empty. The result is a new list
     * in key order, so callers changing it leave the map alone. calcTotal needs delayedTaskList
     * loaded, and a null list is not caught.
     */
    public List<TotalRequestDR> getTotalTask() {
        if (totalDelayedTaskMap == null) {
            totalDelayedTaskMap = new TreeMap<String, TotalRequestDR>();
        }
        
        if (totalDelayedTaskMap.isEmpty()) {
            calcTotal();
        }
        Collection<TotalRequestDR> totalCollect = totalDelayedTaskMap.values();
        List<TotalRequestDR> totalList = new LinkedList<TotalRequestDR>(totalCollect);
        log.info("List<TotalRequestDR> totalList = " + totalList.size());
        return totalList;

    }
    
    /**
     * Returns a new list of the tasks whose send status is 0, loading the tasks first if needed;
     * the other getNot methods filter the same way.
     */
    public List<PWSRequestDR> getNotSendTaskList() throws Exception{
        List<PWSRequestDR> notSendTaskDRList = new ArrayList<PWSRequestDR>();
        List<PWSRequestDR> taskList = getTaskList();
        for (PWSRequestDR task : taskList) {
            if (task.getSendStatus() == 0) {
                notSendTaskDRList.add(task);
            }
        }
        return notSendTaskDRList;
    }
    
    public List<PWSRequestOIL> getNotOilTaskList() throws Exception{
        List<PWSRequestOIL> notSendTaskList = new ArrayList<PWSRequestOIL>();
        List<PWSRequestOIL> taskList = getOilTaskList();
        for (PWSRequestOIL task : taskList) {
            if (task.getSendStatus() == 0 ) {
                notSendTaskList.add(task);
            }    
            
        }
        return notSendTaskList;
    }
    
    public List<PWSRequestChHolder> getNotChangeHolderTaskList() throws Exception{
        List<PWSRequestChHolder> notSendTaskList = new ArrayList<PWSRequestChHolder>();
        List<PWSRequestChHolder> taskList = getChangeHolderTaskList();
        for (PWSRequestChHolder task : taskList) {
            if (task.getSendStatus() == 0) {
                notSendTaskList.add(task);
            } 
        }
        return notSendTaskList;
    }    

    public List<PWSRequestLostCard> getNotBlockCardTaskList() throws Exception{
        List<PWSRequestLostCard> notSendTaskList = new ArrayList<PWSRequestLostCard>();
        List<PWSRequestLostCard> taskList = getBlockCardList();
        for (PWSRequestLostCard task : taskList) {
            if (task.getSendStatus() == 0) {
                notSendTaskList.add(task);
            } 
        }
        return notSendTaskList;
    } 
    
    public boolean isAllEmpty() {
        try {
            // The && chain stops at the first nonzero count, so later lists may not be loaded at
            // all.
            if (getNotSendTaskList().size() == 0
                    && this.getNotOilTaskList().size() == 0
                    && this.getNotChangeHolderTaskList().size() == 0
                    && this.getNotBlockCardTaskList().size() == 0
                    && user.getRequestListOnlLimitCard().getNotSendRequestList().size() == 0
                    ) {
                return true;
            }
        } catch (Exception e) {
            // A failure while loading the lists is not reported as all empty. The check also
            // covers the user's online limit-card requests.
            return false;
        }
        return false;
    }
}
