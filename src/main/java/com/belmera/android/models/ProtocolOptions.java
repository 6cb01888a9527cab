/*
 * Holds a set of named protocol options together with optional export metadata. optionsList
 * carries name/value pairs, exported marks whether the set was exported, and exportDetails keeps
 * the source Protocol, repo and notes text and an expire number. All members are public fields
 * with plain getters and setters that do no checking or copying, so callers share the same list
 * instances.
 */
package com.belmera.android.models;

import java.util.List;

public class ProtocolOptions {

    public List<Options> optionsList;

    public boolean exported;

    public ExportDetails exportDetails;

    public ExportDetails getExportDetails() {
        return exportDetails;
    }

    public List<Options> getOptionsList() {
        return optionsList;
    }

    public boolean isExported() {
        return exported;
    }

    public void setExportDetails(ExportDetails exportDetails) {
        this.exportDetails = exportDetails;
    }

    public void setExported(boolean exported) {
        this.exported = exported;
    }

    public void setOptionsList(List<Options> optionsList) {
        this.optionsList = optionsList;
    }

    public static class Options {

        public String name;

        /**
         * Typed as Object so one option can hold a string, a number, a boolean or something else;
         * readers must cast it back themselves.
         */
        public Object value;

        public String getName() {
            return name;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "Options{" +
                    "name='" + name + '\'' +
                    ", value=" + value +
                    '}';
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }

    public static class ExportDetails {

        public Protocol protocol;

        public String repo;

        public String notes;

        /**
         * Stored as a raw long. Nothing here reads its unit or compares it with the current time.
         */
        public long expire;

        public void setProtocol(Protocol protocol) {
            this.protocol = protocol;
        }

        public void setRepo(String repo) {
            this.repo = repo;
        }

        public Protocol getProtocol() {
            return protocol;
        }

        public String getRepo() {
            return repo;
        }

        public void setNotes(String notes) {
            this.notes = notes;
        }

        public String getNotes() {
            return notes;
        }

        public long getExpire() {
            return expire;
        }

        public void setExpire(long expire) {
            this.expire = expire;
        }
    }
}
