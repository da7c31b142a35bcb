/*
 * Assembles the text of a filtered SQL query. It clones a named query from the repository, calls
 * clear on the clone, and later appends one SQL fragment per recorded criterion. Each criterion
 * renders through its Operator's format pattern, with the field as the first argument and the
 * value (usually "?") as the second, preceded by an AND or OR connective. Callers reset with
 * clearQuery, add criteria, then call getFilterQuery. Every getFilterQuery call appends all
 * criteria again to the same query object.
 */
package com.cyrarex.pws.blogic;

import com.cyrarex.pws.PWSUtilities;
import com.utils.common5.dbms.Query;

import java.util.ArrayList;

public class FilterQuery {

    /**
     * In each pattern %1$s takes the field and %2$s the value, e.g. EQ with field card_num and
     * value ? gives " card_num = ? ". NULL_OP and USER_PATTERN have empty patterns, so formatting
     * them yields an empty string. EXISTS uses only %1$s, so its field must hold the subquery
     * text.
     */
    public enum Operator {
        NULL_OP("0", "", ""),
        EQ("1", "=", " %1$s = %2$s "),
        GT("2", ">", " %1$s > %2$s "),
        GT_EQ("3", ">=", " %1$s >= %2$s "),
        LT("4", "<", " %1$s < %2$s "),
        LT_EQ("5", "<=", " %1$s <= %2$s "),
        IN_LIST("6", "в списке", " %1$s in (%2$s) "),
        LIKE("7", "содержит", " UPPER(%1$s) like UPPER(%2$s) "),
        USER_PATTERN("8", "пользовательский шаблон", ""),
        IS_NULL("9", "пустое поле", " %1$s is null %2$s"),
        NOT_IN_LIST("10", "не в списке", " %1$s not in (%2$s) "),
        EXISTS("11", "подзапрос", " EXISTS (%1$s)");

        Operator(String index, String symbol, String pattern){
            this.index = index;
            this.symbol = symbol;
            this.pattern = pattern;
        }

        private String index;
        private String symbol;
        private String pattern;

        public String getSymbol() {
            return symbol;
        }

        public String getPattern() {
            return pattern;
        }

        public String getIndex() {
            return index;
        }

        /**
         * Linear scan over all constants; an unknown or null index ends in
         * IllegalArgumentException carrying the index text.
         */
        public static Operator getByIndex(String index){
            Operator[] values = Operator.values();

            for(Operator value : values) {
                if(value.getIndex().equals(index)) return value;
            }
            throw new IllegalArgumentException("" + index);
        }
    }

    /**
     * Connective placed before a criterion. setCondition and setIndex change the shared enum
     * constant, so a change is seen by every later use of that constant.
     */
    public enum CriterionCondition {
        AND_COND("0", " AND "),
        OR_COND("1", " OR ");

        CriterionCondition(String index, String condition){
            this.index = index;
            this.condition = condition;
        }

        private String index;
        private String condition;

        public String getCondition(){
            if(condition.isEmpty()){
                return AND_COND.condition;
            } else {
                return condition;
            }
        }

        public void setCondition(String condition) {
            this.condition = condition;
        }

        public String getIndex() {
            return index;
        }

        public void setIndex(String index) {
            this.index = index;
        }

        public static CriterionCondition getByIndex(String index){
            CriterionCondition[] values = CriterionCondition.values();

            for(CriterionCondition value : values) {
                if(value.getIndex().equals(index)) return value;
            }
            throw new IllegalArgumentException("" + index);
        }
    }

    /**
     * One node of the filter: a leaf comparison, a USER_PATTERN carrying raw SQL in pattern, or,
     * once subCriterions is non-null, a group of leaves. beforePattern is emitted ahead of a
     * leaf's connective.
     */
    private class Criterion {
        private String field;
        private Operator operator;
        private String value;
        private String pattern;
        private String beforePattern;
        private CriterionCondition condition;
        private ArrayList<Criterion> subCriterions;

        /**
         * Group header. With sub-criteria it renders its connective and a parenthesised list.
         * Without any, it renders only beforePattern, a space and the connective, because NULL_OP
         * formats to an empty string.
         */
        public Criterion(CriterionCondition condition){
            field = "";
            operator = Operator.NULL_OP;
            value = "?";
            pattern = "";
            this.condition = condition;
            beforePattern = "";
        }

        public Criterion(String field, Operator operator, String value, String beforePattern, CriterionCondition condition){
            this.field = field;
            this.operator = operator;
            this.value = value;
            this.beforePattern = beforePattern;
            this.condition = condition;
        }

        public Criterion(String field, Operator operator, String value, String beforePattern){
            this.field = field;
            this.operator = operator;
            this.value = value;
            this.beforePattern = beforePattern;
            this.condition = CriterionCondition.AND_COND;
        }

        /**
         * Meant for USER_PATTERN, whose rendering returns pattern unchanged; beforePattern stays
         * null here.
         */
        public Criterion(Operator operator, String pattern){
            field = "";
            this.operator = operator;
            this.value = "?";
            this.pattern = pattern;
            this.condition = CriterionCondition.AND_COND;
        }

        public void addSubCriterion(Criterion criterion){
            if(subCriterions == null) {
                subCriterions = new ArrayList<>();
            }
            subCriterions.add(criterion);
        }

        public String getCriterionString(){
            return getCriterionString(false);
        }

        /**
         * A leaf omits its connective only when it is first in a group, e.g. subs card_num EQ ?
         * and plate_num LIKE ? with OR under an AND header give "AND ( card_num = ? OR
         * UPPER(plate_num) like UPPER(?) )" (spacing simplified). The group branch ignores
         * isFirstCriterion and always emits its own connective. USER_PATTERN ignores condition and
         * beforePattern.
         */
        public String getCriterionString(boolean isFirstCriterion){
            if(operator == Operator.USER_PATTERN){
                return getPattern();
            } else if (subCriterions == null) {
                if(isFirstCriterion) {
                    return beforePattern + " " + String.format(operator.getPattern(), field, value);
                } else {
                    return beforePattern + " " + condition.getCondition() + String.format(operator.getPattern(), field, value);
                }
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(condition.getCondition());
                boolean isFirstRow = true;
                sb.append(" ( ");
                for(Criterion criterion : subCriterions){
                    sb.append(criterion.getCriterionString(isFirstRow));
                    isFirstRow = false;
                }
                sb.append(" ) ");
                return sb.toString();
            }

        }

        public String getPattern() {
            return pattern;
        }
    }


    private Query cardFilterQuery;
    private ArrayList<Criterion> criterions;

    public FilterQuery(String queryName) throws CloneNotSupportedException {
        clearQuery(queryName);
    }

    public void addCriterion(CriterionCondition condition) {
        criterions.add(new Criterion(condition));
    }

    public void addCriterion(String field, Operator operator, String value) {
        criterions.add(new Criterion(field, operator, value, ""));
    }

    public void addCriterion(String field, Operator operator, String value, String beforePattern) {
        criterions.add(new Criterion(field, operator, value, beforePattern));
    }

    public void addCriterion(Operator operator, String pattern){
        criterions.add(new Criterion(operator, pattern));
    }

    /**
     * criterionInd indexes the top-level list in insertion order; an out-of-range value throws
     * IndexOutOfBoundsException. The target is normally a header from
     * addCriterion(CriterionCondition), so the sub-criteria render as a group. Each gets an empty
     * beforePattern.
     */
    public void addSubCriterion(int criterionInd, String field, Operator operator, String value, CriterionCondition condition){
        if(criterions.get(criterionInd).subCriterions == null) {
            criterions.get(criterionInd).subCriterions = new ArrayList<>();
        }
        criterions.get(criterionInd).subCriterions.add(new Criterion(field, operator, value, "", condition));
    }

    /**
     * criterions is replaced only after the clone succeeds. On CloneNotSupportedException the
     * stack trace is printed and both fields keep their previous values.
     */
    public void clearQuery(String queryName){
        try {
            Query query = PWSUtilities.getQueryRepository().getQuery(queryName);
            cardFilterQuery = query.clone();
            cardFilterQuery.clear();
            criterions = new ArrayList<Criterion>();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Top-level criteria use the no-argument rendering, so even the first one is emitted with its
     * leading connective.
     */
    public Query getFilterQuery(){
        for(Criterion criterion : criterions){
            String critSql = criterion.getCriterionString();
            cardFilterQuery.addText(critSql);
        }
        return cardFilterQuery;
    }
}
