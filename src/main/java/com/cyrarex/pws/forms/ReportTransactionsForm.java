/*
 * Holds the transaction report's inputs as Struts form properties and carries its output back to
 * the pages. Struts fills the filter, ordering, display and export fields from request parameters
 * through the setters. The report's action code stores the queried rows, the rows of the current
 * page and the row count through the last three setters. Every property is a plain field with a
 * getter and a setter. Nothing here validates or converts a value, or keeps one property in step
 * with another.
 */
package com.cyrarex.pws.forms;

import com.cyrarex.pws.blogic.PWSTransaction;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts.action.ActionForm;
import org.apache.struts.util.LabelValueBean;

/**
 * The transaction report's parameters and its result. Kept in the session: the result list and
 * the display flags stay between the report's pages.
 */
public class ReportTransactionsForm extends ActionForm {
    /**
     * Both dates stay as unparsed text. An empty string is the starting value until the user
     * enters a period.
     */
    private String bdate = "";
    private String edate = "";
    private String cardId = "";
    /**
     * Card selection is spread over three separate properties: cardId, cardsForFilter and
     * allCards. This class does not reconcile them, so code that changes one must set the others
     * to match.
     */
    private String cardsForFilter = "";
    private String cardFilterCaption = "";
    /**
     * Starts true, which agrees with the empty cardId and cardsForFilter defaults that also mean
     * all cards.
     */
    private boolean allCards = true;
    private String serviceId = "";
    private String posId = "";
    private String currencyId = "";
    /**
     * Null until a request supplies transaction types. The setter stores the caller's array and
     * the getter hands out that same array, so a change made through either reference shows in
     * both.
     */
    private String[] transactionTypeIds = null;
    /**
     * Starts at 1, so a new form orders the report by date.
     */
    private String orderReport = "1";
    /**
     * Display flags: a fresh form shows sums, card totals, card holders and transactions. The
     * extended layout, IBS transactions, colorOverPetrolTank and RFID info all start off.
     */
    private boolean extendedReport = false;
    private boolean showSum = true;
    private boolean showCardTotal = true;
    private boolean showCardHolder = true;
    private boolean showTransactions = true;
    private boolean showIBSTransactions = false;
    private boolean colorOverPetrolTank = false;
    private boolean showRfidInfo = false;
    /**
     * Kept as the submitted text, so whoever reads it must parse it and handle non-numeric input.
     */
    private String numRows = "0";
    /**
     * Starts at 0, which selects PDF export.
     */
    private String exportOptionID = "0";
    /**
     * Null until the export choices are set, so a page that lists them needs them filled first.
     */
    private ArrayList<LabelValueBean> exportOptions = null;
    /**
     * Null on a new form. Putting null back through the setter is how a cached result is dropped,
     * so the next request queries again.
     */
    private List<PWSTransaction> transactions = null;
    /**
     * A second list held beside the full result. This class does not derive it from transactions,
     * so it must be set again whenever the result changes.
     */
    private List<PWSTransaction> transactionsForPage = null;
    /**
     * Stored on its own and not computed from either list. A caller that replaces the rows must
     * update it too; it starts at 0.
     */
    private int transactionsCount = 0;

    /**
     * Period begin, in the user's date format.
     */
    public String getBdate() {
        return bdate;
    }

    public void setBdate(String bdate) {
        this.bdate = bdate;
    }

    /**
     * Period end, in the user's date format.
     */
    public String getEdate() {
        return edate;
    }

    public void setEdate(String edate) {
        this.edate = edate;
    }

    /**
     * The card chosen in the list; "" means all cards.
     */
    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    /**
     * Comma-separated card numbers when cards are picked in a popup; "" or "-1000" means all.
     */
    public String getCardsForFilter() {
        return cardsForFilter;
    }

    public void setCardsForFilter(String cardsForFilter) {
        this.cardsForFilter = cardsForFilter;
    }

    public String getCardFilterCaption() {
        return cardFilterCaption;
    }

    public void setCardFilterCaption(String cardFilterCaption) {
        this.cardFilterCaption = cardFilterCaption;
    }

    public boolean getAllCards() {
        return allCards;
    }

    public void setAllCards(boolean allCards) {
        this.allCards = allCards;
    }

    /**
     * "" means all services.
     */
    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    /**
     * "" means all points of sale.
     */
    public String getPosId() {
        return posId;
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    /**
     * "" means all currencies.
     */
    public String getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
    }

    public String[] getTransactionTypeIds() {
        return transactionTypeIds;
    }

    public void setTransactionTypeIds(String[] transactionTypeIds) {
        this.transactionTypeIds = transactionTypeIds;
    }

    /**
     * 1 by date, 2 by card, 3 by service, 4 by point of sale, 5 by type.
     */
    public String getOrderReport() {
        return orderReport;
    }

    public void setOrderReport(String orderReport) {
        this.orderReport = orderReport;
    }

    public boolean getExtendedReport() {
        return extendedReport;
    }

    public void setExtendedReport(boolean extendedReport) {
        this.extendedReport = extendedReport;
    }

    public boolean getShowSum() {
        return showSum;
    }

    public void setShowSum(boolean showSum) {
        this.showSum = showSum;
    }

    public boolean getShowCardTotal() {
        return showCardTotal;
    }

    public void setShowCardTotal(boolean showCardTotal) {
        this.showCardTotal = showCardTotal;
    }

    public boolean getShowCardHolder() {
        return showCardHolder;
    }

    public void setShowCardHolder(boolean showCardHolder) {
        this.showCardHolder = showCardHolder;
    }

    public boolean getShowTransactions() {
        return showTransactions;
    }

    public void setShowTransactions(boolean showTransactions) {
        this.showTransactions = showTransactions;
    }

    public boolean getShowIBSTransactions() {
        return showIBSTransactions;
    }

    public void setShowIBSTransactions(boolean showIBSTransactions) {
        this.showIBSTransactions = showIBSTransactions;
    }

    public boolean getColorOverPetrolTank() {
        return colorOverPetrolTank;
    }

    public void setColorOverPetrolTank(boolean colorOverPetrolTank) {
        this.colorOverPetrolTank = colorOverPetrolTank;
    }

    public boolean getShowRfidInfo() {
        return showRfidInfo;
    }

    public void setShowRfidInfo(boolean showRfidInfo) {
        this.showRfidInfo = showRfidInfo;
    }

    /**
     * Rows on a page; "0" means the default.
     */
    public String getNumRows() {
        return numRows;
    }

    public void setNumRows(String numRows) {
        this.numRows = numRows;
    }

    /**
     * 0 PDF, 1 XLS, 2 RTF.
     */
    public String getExportOptionID() {
        return exportOptionID;
    }

    public void setExportOptionID(String exportOptionID) {
        this.exportOptionID = exportOptionID;
    }

    public ArrayList<LabelValueBean> getExportOptions() {
        return exportOptions;
    }

    public void setExportOptions(ArrayList<LabelValueBean> exportOptions) {
        this.exportOptions = exportOptions;
    }

    /**
     * The report's rows; null makes ReportAction query again.
     */
    public List<PWSTransaction> getTransactions() {
        return transactions;
    }

    public void setTransactions(List<PWSTransaction> transactions) {
        this.transactions = transactions;
    }

    public List<PWSTransaction> getTransactionsForPage() {
        return transactionsForPage;
    }

    public void setTransactionsForPage(List<PWSTransaction> transactionsForPage) {
        this.transactionsForPage = transactionsForPage;
    }

    public int getTransactionsCount() {
        return transactionsCount;
    }

    public void setTransactionsCount(int transactionsCount) {
        this.transactionsCount = transactionsCount;
    }
}
