/*
 * Describes one server entry: a display name, flag, numeric id, address given as ip and domain,
 * the ovpnKey and ovpnOption strings, the ports it accepts and the Protocol entries it supports.
 * Extra free-form facts go in serverDetailsList as name/value string pairs. Fields are public and
 * the accessors only read or assign them, so any list passed in is shared, not copied.
 */
package com.belmera.android.models;

import java.util.List;

public class Server {

    public List<ServerDetails> serverDetailsList;

    public String domain;

    public String flag;

    public int id;

    public String ip;

    public String name;

    public String ovpnKey;

    public String ovpnOption;

    /**
     * These are server-level ports, kept apart from the port list inside each Protocol. Nothing
     * here keeps the two in step.
     */
    public List<Integer> port;

    public List<Protocol> protocol;

    public void setId(int id) {
        this.id = id;
    }

    public void setProtocol(List<Protocol> protocol) {
        this.protocol = protocol;
    }

    public String getIp() {
        return ip;
    }

    public String getName() {
        return name;
    }

    public String getOvpnKey() {
        return ovpnKey;
    }

    public String getOvpnOption() {
        return ovpnOption;
    }

    public List<Integer> getPort() {
        return port;
    }

    public List<Protocol> getProtocol() {
        return protocol;
    }

    public List<ServerDetails> getServerDetailsList() {
        return serverDetailsList;
    }

    public String getDomain() {
        return domain;
    }

    public String getFlag() {
        return flag;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOvpnKey(String ovpnKey) {
        this.ovpnKey = ovpnKey;
    }

    public void setOvpnOption(String ovpnOption) {
        this.ovpnOption = ovpnOption;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setServerDetailsList(List<ServerDetails> serverDetailsList) {
        this.serverDetailsList = serverDetailsList;
    }

    public void setPort(List<Integer> port) {
        this.port = port;
    }

    /**
     * A single name/value pair of strings. Both fields stay null until their setters run.
     */
    public static class ServerDetails {

        public String name;

        public String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
