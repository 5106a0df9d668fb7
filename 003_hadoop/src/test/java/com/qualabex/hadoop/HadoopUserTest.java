/*
 * Starts a KDC for the class with one principal and a JAAS file holding a named login entry, then
 * logs in through a DFConfiguration set to Kerberos. Both the built-in login and the named entry
 * must give a Kerberos user whose full name is the principal and whose short name drops the realm.
 * That user must become the login user, and a wrong password must fail with IOException.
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

public class HadoopUserTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  private static MiniKdc kdc;

  @BeforeClass
  public static void startKdc() throws Exception {
    kdc = TestHosts.startKdc(tmp.newFolder());
    kdc.createPrincipal("alice", "alice-pw");
    File jaas = tmp.newFile("jaas.conf");
    Files.write(jaas.toPath(), "DFLogin { com.sun.security.auth.module.Krb5LoginModule required; };".getBytes(StandardCharsets.UTF_8));
    // Pointing this system property at the file makes the DFLogin entry available to JAAS logins
    // in this JVM.
    System.setProperty("java.security.auth.login.config", jaas.getAbsolutePath());
  }

  @AfterClass
  public static void stopKdc() {
    kdc.stop();
  }

  private static DFConfiguration kerberosConf(String jaasName, String password) throws IOException {
    DFConfiguration conf = new DFConfiguration();
    // The authentication switch is set as an entry, so getHadoopUser takes the Kerberos path.
    conf.setKeyValue("hadoop.security.authentication", "kerberos");
    conf.setUserPrincipal("alice@" + kdc.getRealm(), jaasName);
    conf.setRemotePassword(password);
    return conf;
  }

  @Test
  public void kerberosLoginWithAPlainPassword() throws Exception {
    for (String jaasName : new String[] { null, "DFLogin" }) {
      DFConfiguration conf = kerberosConf(jaasName, "alice-pw");
      // The password reads back unchanged before it is used for the login.
      assertEquals("alice-pw", conf.getRemotePassword());
      UserGroupInformation user = conf.getHadoopUser();
      assertEquals("alice@" + kdc.getRealm(), user.getUserName());
      assertEquals("alice", user.getShortUserName());
      assertEquals(UserGroupInformation.AuthenticationMethod.KERBEROS, user.getAuthenticationMethod());
      assertEquals(user, UserGroupInformation.getLoginUser());
    }
    assertThrows(IOException.class, () -> kerberosConf(null, "wrong").getHadoopUser());
    assertThrows(IOException.class, () -> kerberosConf("DFLogin", "wrong").getHadoopUser());
  }
}
