/*
 * Starts one Kerberos KDC for the whole class with a single principal and a JAAS file holding a
 * named login entry, then checks which Hadoop user a DFConfiguration logs in as. With no settings
 * the user is the current one, and a remote user name replaces it. With Kerberos set, the
 * principal logs in through either the built-in login or the named entry, and a wrong password
 * raises IOException. Reading the password before it is set throws, and the last value set wins.
 */
package com.qualabex.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.minikdc.MiniKdc;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HadoopUserTest
{
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  private static MiniKdc kdc;

  @BeforeClass
  public static void startKdc() throws Exception
  {
    kdc = TestHosts.startKdc(tmp.newFolder());
    kdc.createPrincipal("alice", "alice-pw");
    File jaas = tmp.newFile("jaas.conf");
    Files.write(jaas.toPath(), "DFLogin { com.sun.security.auth.module.Krb5LoginModule required; };".getBytes(StandardCharsets.UTF_8));
    // Pointing this system property at the file makes the DFLogin entry available to JAAS logins
    // in this JVM.
    System.setProperty("java.security.auth.login.config", jaas.getAbsolutePath());
  }

  @AfterClass
  public static void stopKdc()
  {
    kdc.stop();
  }

  private static DFConfiguration kerberosConf(String jaasName, String password) throws IOException
  {
    DFConfiguration conf = new DFConfiguration(TestHosts.stream(TestHosts.xml("hadoop.security.authentication", "kerberos")), 2048);
    // A null JAAS name selects the built-in login, and a name selects that entry of the JAAS file;
    // the realm comes from the running KDC.
    conf.setUserPrincipal("alice@" + kdc.getRealm(), jaasName);
    conf.setRemotePassword(password);
    return conf;
  }

  @Test
  public void currentThenRemoteUser() throws Exception
  {
    DFConfiguration conf = new DFConfiguration();
    assertEquals(UserGroupInformation.getCurrentUser(), conf.getHadoopUser());
    conf.setRemoteUserName("bob");
    assertEquals("bob", conf.getHadoopUser().getUserName());
    // Setting a remote user name also changes UserGroupInformation's process-wide login user.
    assertEquals("bob", UserGroupInformation.getLoginUser().getUserName());
  }

  @Test
  public void kerberosLoginThroughTheBuiltInAndANamedEntry() throws Exception
  {
    for (String jaasName : new String[] { null, "DFLogin" })
    {
      UserGroupInformation user = kerberosConf(jaasName, "alice-pw").getHadoopUser();
      assertEquals("alice@" + kdc.getRealm(), user.getUserName());
      assertEquals("alice", user.getShortUserName());
      assertEquals(UserGroupInformation.AuthenticationMethod.KERBEROS, user.getAuthenticationMethod());
      assertEquals(user, UserGroupInformation.getLoginUser());
    }
    assertThrows(IOException.class, () -> kerberosConf(null, "wrong").getHadoopUser());
    assertThrows(IOException.class, () -> kerberosConf("DFLogin", "wrong").getHadoopUser());
  }

  @Test
  public void sealedRemotePassword() throws Exception
  {
    DFConfiguration conf = new DFConfiguration();
    assertThrows(RuntimeException.class, conf::getRemotePassword);
    conf.setRemotePassword("first");
    conf.setRemotePassword("s3cret");
    assertEquals("s3cret", conf.getRemotePassword());
  }
}
