/*
 * Three database categories, each mapping a short name to a file name with ".db" appended, e.g.
 * CORE gives "core.db".
 */
package com.zenrivio.csp.internal.base.database;

public enum DBCategory {

    CORE("core"), PP("pp"), REPORT("report");

    String category;

    private DBCategory(String category)
    {
        this.category = category;
    }

    public String getCategory() {
        return this.category;
    }
    public String getDatabaseName() {
        return getCategory().concat(".db");
    }
}
