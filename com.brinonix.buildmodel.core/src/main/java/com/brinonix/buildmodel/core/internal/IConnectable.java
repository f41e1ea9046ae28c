/*
 * Declares paired getters and setters for connection credentials and target: user, LDAP domain,
 * password and host.
 */
package com.brinonix.buildmodel.core.internal;

public interface IConnectable
{
    public String getUser();

    public void setUser(String user);

    public String getLdapDomain();

    public void setLdapDomain(String ldapDomain);

    public String getPassword();

    public void setPassword(String password);

    public String getHost();

    public void setHost(String host);
}
