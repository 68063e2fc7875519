/*
 * Holds a product token and a version and writes them as "product/version"; clone copies both
 * strings into a new header.
 */
package com.ericsson.jiam.header;

public class ServerHeader extends SipHeader {
    private String product;
    private String version;

    public ServerHeader() {
    }

    public ServerHeader(String product, String version) {
        this.product = product;
        this.version = version;
    }

    public String getName() {
        return "Server";
    }

    /**
     * A null part is not skipped, so product "X" with no version prints as "X/null".
     */
    public void writeValue(StringBuffer buffer) {
        buffer.append(product);
        buffer.append("/");
        buffer.append(version);
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Object clone() {
        return new ServerHeader(product, version);
    }
}
