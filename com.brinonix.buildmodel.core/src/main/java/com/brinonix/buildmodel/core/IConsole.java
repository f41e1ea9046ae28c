/*
 * Contract for one build-server console. It holds the host, port, credentials, LDAP domain,
 * version and project list, and declares the calls that act on the server, such as authenticate,
 * update, execBuild and logOff. CorePlugin.stop calls logOff on every console before saving.
 * getConsoleSaveData supplies a console's part of the text that the console list writes to disk.
 * Being IAdaptable, a console can also be asked for adapters through getAdapter.
 */
package com.brinonix.buildmodel.core;

import com.brinonix.buildmodel.core.exception.BrinoNixAuthenticationException;
import com.brinonix.buildmodel.core.exception.BrinoNixException;
import com.brinonix.buildmodel.core.internal.EnvironmentGroup;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IAdaptable;

public interface IConsole extends IAdaptable {
  /**
   * A failed login can surface as the subclass BrinoNixAuthenticationException; catch it before
   * BrinoNixException.
   */
  public boolean authenticate() throws BrinoNixAuthenticationException, BrinoNixException;
  public void    update();
  public int     execBuild(int projectId);
  /**
   * The group passed here can be the one JobRunDialog fills with a choice for each entry.
   */
  public int     execBuild(int projectId, EnvironmentGroup environment);
  public String  getHost();
  public void    setHost(String host);
  public String  getName();
  public void    setName(String name);
  public String  getPassword();
  public void    setPassword(String newPassword);
  public int     getPortNumber();
  public void    setPortNumber(int portNumber);
  public String  getUser();
  public void    setUser(String newUser);
  public ArrayList getProjects();
  public void    setProjects(ArrayList newProjects);
  public String  getAuthenticationTokens();
  public void    invalidateAuthenticationTokens();
  public void    setAuthEnabled(boolean set);
  public boolean isDisabled();
  public boolean isConnected();
  public void    setConnected(boolean isConnected);
  public String  getLdapDomain();
  public void    setLdapDomain(String ldapDomain);
  public String  getVersion();
  public void    setVersion(String version);
  public void    queryConsoleForVersion();
  /**
   * Declares network exceptions, so callers must handle an unknown host or a failed I/O separately
   * from a false result.
   */
  public boolean verifiedConnection() throws UnknownHostException, IOException;
  public boolean logOff();
  public String  getConsoleSaveData();
  public EnvironmentGroup getEnvironmentGroup(int projectId);
}
