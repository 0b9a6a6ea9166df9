/*
 * Rewrites a report according to XML attributes. "name" gives the report name to match, plus an
 * optional alias after a colon, and "field" gives a comma-separated list of field mappings. Each
 * spec has the form "from:to", where a leading "!" excludes the entry and a "*" among the fields
 * keeps every field that is not otherwise mapped. adapt drops reports whose alias is "!", returns
 * the report itself when nothing needs to change, and otherwise copies it and applies the rename
 * and field filtering.
 */
package com.zenrivio.report;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class ReportAdapter  {
    private final String name;
    private final String alias;
    private final boolean wildcard;
    private final Map<String, String> fields;

    public ReportAdapter(Context context, AttributeSet attrs) {
        // get name and alias
        Pair<String, String> spec = parseSpec(attrs.getAttributeValue(null, "name"));

        this.name = spec.first;
        this.alias = spec.second;

        // get fields
        final String fields = attrs.getAttributeValue(null, "field");
        if (fields == null) {
            this.fields = null;
            // With no field attribute, the fields stay as they are.
            this.wildcard = true;
        }
        else {
            boolean wildcard = false;
            final Map<String, String> fieldMap = new HashMap<String, String>();
            for (String field : fields.split(",")) {
                spec = parseSpec(field);
                if ("*".equals(spec.first)) {
                    wildcard = true;
                }
                else {
                    fieldMap.put(spec.first, spec.second);
                }
            }

            // A lone "*" needs no map, so it is treated like a missing attribute. For example,
            // field="*" leaves fields null, while field="*,!token" keeps the map {token:"!"} with
            // wildcard set.
            this.fields = wildcard && fieldMap.isEmpty() ? null : fieldMap;
            this.wildcard = wildcard;
        }
    }

    private final static Pair<String, String> parseSpec(String spec) {
        // Examples: "screen:page" gives ("screen","page"), "!debug" gives ("debug","!"), and "app"
        // gives ("app", null). Anything after a second colon is ignored.
        final String[] fields = spec.split(":");
        String toField = null;
        String fromField = fields[0].trim();
        // a leading "!" marks the entry as excluded
        if (fromField.startsWith("!")) {
            toField = "!";
            fromField = fromField.substring("!".length()).trim();
        }
        else if (fields.length > 1) {
            toField = fields[1].trim();
        }

        return new Pair<String, String>(fromField, toField);
    }

    protected void applyName(Report src, Report dst) {
        if (this.alias != null) {
            dst.setName(this.alias);
        }
    }

    protected boolean accepts(Report src) {
        return !"!".equals(this.alias);
    }

    public Report adapt(Report src) {
        if (accepts(src)) {
            if (isAdaptable(src)) {
                final Report adaptor = createReport(src);
                applyName(src, adaptor);
                copyFields(src, adaptor);
                return adaptor;
            }
            return src;
        }
        return null;
    }

    public String getName() {
        return this.name;
    }

    protected void copyFields(Report src, Report dst) {
        if (this.fields != null) {
            // The copy is cleared and refilled from src, so only fields that pass the filter
            // survive. With wildcard set, keys missing from the map keep their name because get
            // returns null.
            dst.clearFields();
            for (Map.Entry<String, String> field : src.getFields()) {
                final String key = field.getKey();
                if (this.wildcard || this.fields.containsKey(key)) {
                    final String name = this.fields.get(key);
                    // A "!" target drops the field and a null target keeps the original key. For
                    // example, {screen:page} without wildcard copies screen as page and nothing
                    // else.
                    if (!"!".equals(name)) {
                        dst.putField(
                            name == null ? key : name,
                            field.getValue()
                        );
                    }
                }
            }
        }
    }

    protected boolean isAdaptable(Report src) {
        return (this.alias != null || this.fields != null);
    }

    protected Report createReport(Report src) {
        return src.copy();
    }
}
