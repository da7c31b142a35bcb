package com.cyrarex.pws.blogic;

/**
 * A purse of a card: one service on one schema.
 */
public class PWSPurse {

    private String serviceId;
    private String serviceName;
    private double quota;
    private boolean currency;
    private int schemaType;
    private String schemaName;

    /**
     * schemaType 1 is an electronic purse; 0 when the purse has no schema.
     */
    public PWSPurse(String serviceId, String serviceName, double quota, boolean currency, int schemaType,
                    String schemaName) {
        this.serviceId = serviceId;
        this.serviceName = serviceName;
        this.quota = quota;
        this.currency = currency;
        this.schemaType = schemaType;
        this.schemaName = schemaName;
    }

    /**
     * The service id.
     */
    public String getId() {
        return serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public double getQuota() {
        return quota;
    }

    /**
     * True for a money purse, false for goods such as litres.
     */
    public boolean isCurrency() {
        return currency;
    }

    public int getSchemaType() {
        return schemaType;
    }

    public String getSchemaName() {
        return schemaName;
    }
}
