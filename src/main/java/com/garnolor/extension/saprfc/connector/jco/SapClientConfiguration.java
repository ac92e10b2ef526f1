/*
 * Holds the logon data for one SAP client and derives from it the string ID that keys
 * destinations. The ID is fixed in the constructor, so changed credentials need a new instance,
 * which cloneWithUsernamePassword makes. equals and hashCode compare all seven connection fields,
 * so equal configurations always get the same ID. The static helpers map IDs that start with the
 * metadata prefix back to plain ones.
 */
package com.garnolor.extension.saprfc.connector.jco;

import java.util.Objects;

public class SapClientConfiguration {

    /**
     * IDs starting with this text name a metadata destination, and stripping the text gives the
     * plain configuration's ID.
     */
    private static final String MetadataDestinationPrefix = "METADATA;";

    private final String hostname;
    private final String systemNumber;
    private final String clientId;
    private final boolean isUnicode;
    private final String username;
    private final String password;

    /**
     * Set once by generateUniqueId during construction, and not part of equals or hashCode.
     */
    private String uniqueId;

    private String router;
    
    public SapClientConfiguration(String hostname, String systemNumber, String clientId, boolean isUnicode, String username, String password, String router) {
        this.hostname = hostname;
        this.systemNumber = systemNumber;
        this.clientId = clientId;
        this.isUnicode = isUnicode;
        this.username = username;
        this.password = password;
        this.router = router;

        generateUniqueId();
    }
    
    public String getHostname() {
        return hostname;
    }

    public String getSystemNumber() {
        return systemNumber;
    }

    public String getClientId() {
        return clientId;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isIsUnicode() {
        return isUnicode;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getRouter() {
        return router;
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, so equal objects get equal hashes.
        int hash = 7;
        hash = 43 * hash + Objects.hashCode(this.hostname);
        hash = 43 * hash + Objects.hashCode(this.systemNumber);
        hash = 43 * hash + Objects.hashCode(this.clientId);
        hash = 43 * hash + (this.isUnicode ? 1 : 0);
        hash = 43 * hash + Objects.hashCode(this.username);
        hash = 43 * hash + Objects.hashCode(this.password);
        hash = 43 * hash + Objects.hashCode(this.router);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SapClientConfiguration other = (SapClientConfiguration) obj;
        if (!Objects.equals(this.hostname, other.hostname)) {
            return false;
        }
        if (!Objects.equals(this.systemNumber, other.systemNumber)) {
            return false;
        }
        if (!Objects.equals(this.clientId, other.clientId)) {
            return false;
        }
        if (this.isUnicode != other.isUnicode) {
            return false;
        }
        if (!Objects.equals(this.username, other.username)) {
            return false;
        }
        if (!Objects.equals(this.password, other.password)) {
            return false;
        }
        if (!Objects.equals(this.router, other.router)) {
            return false;
        }
        return true;
    }

    private void generateUniqueId() {
        final StringBuilder sb = new StringBuilder();
        // Fields are joined with ';' and the password enters only as its hashCode, so it must not
        // be null; any other null field appears as "null". Example: host h, system 00, client 100,
        // user u, true, router r and password p give "h;00;100;u;true;r;112".
        sb.append(hostname).append(';').append(systemNumber).append(';').append(clientId).append(';').append(username).append(';').append(isUnicode).append(';').append(router).append(';').append(password.hashCode());

        uniqueId = sb.toString();
    }

    @Override
    public String toString() {
        // The password is left out, and the ID shows only its hash code.
        return "SvSapClientConfiguration{" + "hostname=" + hostname + ", systemNumber=" + systemNumber + ", clientId=" + clientId + ", username=" + username + ", isUnicode=" + isUnicode + ", uniqueId={" + uniqueId + "}, router=" + router + '}';
    }
    
    public SapClientConfiguration cloneWithUsernamePassword(String username, String password) {
        // Builds a fresh instance, so the new credentials get their own ID.
        return new SapClientConfiguration(hostname, systemNumber, clientId, isUnicode, username, password, router);
    }

    public static boolean isMetadataDestinationId(String destinationId) {
        return destinationId.startsWith(MetadataDestinationPrefix);
    }
    public static String getProperDestinationIdFromMetadataDestinationId(String metadataDestinationId) {
        if (isMetadataDestinationId(metadataDestinationId)) {
            // Example: "METADATA;h;00" gives "h;00", and an ID without the prefix throws
            // IllegalArgumentException.
            return metadataDestinationId.substring(MetadataDestinationPrefix.length());
        }
        throw new IllegalArgumentException("Not valid metadataDestinationId: " + metadataDestinationId);
    }
}
