package com.ge.dspmicro.security.admin.api;

import com.ge.dsp.common.security.SSLContextFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
  * SecurityAdminConfig gets the properties needed by the security admin from a properties file. It stores them in its
  * fields and provides accessor methods for them.
  * The file should exist, but individual properties are optional.
  */
public class SecurityAdminConfig {
  private static Logger _logger = LoggerFactory.getLogger(SecurityAdminConfig.class);
  /**
   * Message texts for the log lines come from this resource holder, fetched once when the class
   * loads; some methods below call getInstance() again instead of using this field.
   */
  private static SecurityAdminResources _resources = SecurityAdminResources.getInstance();
  public static final String SERVICE_PID = "com.ge.dspmicro.securityadmin";

  /**
   * Resolved once when the class loads. It is the predix.data.dir system property if set,
   * otherwise the working directory (user.dir), and it always ends in the file separator so names
   * can be appended directly. Setting the property later does not change this value,
   * SECURITY_FOLDER, CONFIG_FILEPATH or DEFAULT_POLICYFILE.
   */
  private static final String ROOT_FOLDER =
    (System.getProperty("predix.data.dir") == null ? System.getProperty("user.dir") :
      System.getProperty("predix.data.dir")) + File.separator;
  private static final String SECURITY_FOLDER = ROOT_FOLDER + "security" + File.separator;
  /**
   * For a root of /data/ this gives /data/security/com.ge.dspmicro.securityadmin.cfg, which the
   * no-argument constructor reads.
   */
  public static final String CONFIG_FILEPATH =  SECURITY_FOLDER + SERVICE_PID + ".cfg";

  /**
   * Every key is SERVICE_PID plus a suffix, for example com.ge.dspmicro.securityadmin.policyfile,
   * and must match the text before '=' in the file exactly, including case.
   */
  public static final String PROP_POLICYFILE = SERVICE_PID + ".policyfile";

  public static final String PROP_CLIENT_TRUSTSTORE_TYPE = SERVICE_PID + ".sslcontext.client.truststore.type";
  public static final String PROP_CLIENT_TRUSTSTORE_PATH = SERVICE_PID + ".sslcontext.client.truststore.path";
  public static final String PROP_CLIENT_TRUSTSTORE_PW = SERVICE_PID + ".sslcontext.client.truststore.password";
  public static final String PROP_CLIENT_TRUSTSTORE_ENCRYPTED_PW = SERVICE_PID + ".sslcontext.client.truststore.password.encrypted";

  public static final String PROP_CLIENT_KEYSTORE_TYPE = SERVICE_PID + ".sslcontext.client.keystore.type";
  public static final String PROP_CLIENT_KEYSTORE_PATH = SERVICE_PID + ".sslcontext.client.keystore.path";
  public static final String PROP_CLIENT_KEYSTORE_PW = SERVICE_PID + ".sslcontext.client.keystore.password";
  public static final String PROP_CLIENT_KEYSTORE_ENCRYPTED_PW = SERVICE_PID + ".sslcontext.client.keystore.password.encrypted";

  public static final String PROP_CLIENT_KEYMANAGER_ALIAS = SERVICE_PID + ".sslcontext.client.keymanager.alias";
  public static final String PROP_CLIENT_KEYMANAGER_PW = SERVICE_PID + ".sslcontext.client.keymanager.password";
  public static final String PROP_CLIENT_KEYMANAGER_ENCRYPTED_PW = SERVICE_PID + ".sslcontext.client.keymanager.password.encrypted";

  public static final String PROP_SERVER_TRUSTSTORE_TYPE = SERVICE_PID + ".sslcontext.server.truststore.type";
  public static final String PROP_SERVER_TRUSTSTORE_PATH = SERVICE_PID + ".sslcontext.server.truststore.path";
  public static final String PROP_SERVER_TRUSTSTORE_PW = SERVICE_PID + ".sslcontext.server.truststore.password";
  public static final String PROP_SERVER_TRUSTSTORE_ENCRYPTED_PW = SERVICE_PID + ".sslcontext.server.truststore.password.encrypted";

  public static final String PROP_SERVER_KEYSTORE_TYPE = SERVICE_PID + ".sslcontext.server.keystore.type";
  public static final String PROP_SERVER_KEYSTORE_PATH = SERVICE_PID + ".sslcontext.server.keystore.path";
  public static final String PROP_SERVER_KEYSTORE_PW = SERVICE_PID + ".sslcontext.server.keystore.password";
  public static final String PROP_SERVER_KEYSTORE_ENCRYPTED_PW = SERVICE_PID + ".sslcontext.server.keystore.password.encrypted";

  public static final String PROP_SERVER_KEYMANAGER_ALIAS = SERVICE_PID + ".sslcontext.server.keymanager.alias";
  public static final String PROP_SERVER_KEYMANAGER_PW = SERVICE_PID + ".sslcontext.server.keymanager.password";
  public static final String PROP_SERVER_KEYMANAGER_ENCRYPTED_PW = SERVICE_PID + ".sslcontext.server.keymanager.password.encrypted";

  public static final String PROP_SSLCONTEXT_PROTOCOL = SERVICE_PID + ".sslcontext.protocol";
  
  /**
   * Despite the DEFAULT_ prefix, these seven constants are property keys like the PROP_ ones, not
   * default values.
   */
  public static final String DEFAULT_KEYSTORE_PATH = SERVICE_PID + ".default.keystore.path";
  public static final String DEFAULT_KEYSTORE_TYPE = SERVICE_PID + ".default.keystore.type";
  public static final String DEFAULT_KEYSTORE_PW = SERVICE_PID + ".default.keystore.password";
  public static final String DEFAULT_KEYSTORE_ENCRYPTED_PW = SERVICE_PID + ".default.keystore.password.encrypted";
  public static final String DEFAULT_ALIAS = SERVICE_PID + ".default.keystore.alias";
  public static final String DEFAULT_ALIAS_PW = SERVICE_PID + ".default.keystore.aliasPassword";
  public static final String DEFAULT_ALIAS_ENCRYPTED_PW = SERVICE_PID + ".default.keystore.aliasPassword.encrypted";

  public static final String PROP_ENCRYPT_TYPE = SERVICE_PID + ".encryption.keystore.type";
  public static final String PROP_ENCRYPT_PATH = SERVICE_PID + ".encryption.keystore.path";
  public static final String PROP_ENCRYPT_PW = SERVICE_PID + ".encryption.keystore.password";
  public static final String PROP_ENCRYPT_ENCRYPTED_PW = SERVICE_PID + ".encryption.keystore.password.encrypted";
  public static final String PROP_ENCRYPT_ALIAS = SERVICE_PID + ".encryption.alias";
  public static final String PROP_ENCRYPT_ALIAS_PW = SERVICE_PID + ".encryption.alias.password";
  public static final String PROP_ENCRYPT_ALIAS_ENCRYPTED_PW = SERVICE_PID + ".encryption.alias.password.encrypted";

  public static final String PROP_JCE_PROVIDER = SERVICE_PID + ".JCEProvider";
  public static final String PROP_NO_HOSTNAME_VERIFIER =  SERVICE_PID + ".HttpsURLConnection.noHostnameVerifier";
  /**
   * Used when PROP_POLICYFILE is absent or does not name an existing regular file; this path
   * itself is not checked for existence.
   */
  public static final String DEFAULT_POLICYFILE = SECURITY_FOLDER + "condperm.policy";
  public static final String PROP_SHUTDOWNHOOK_SERVER_PORT = SERVICE_PID + ".server.port";
  /**
   * Port used when PROP_SHUTDOWNHOOK_SERVER_PORT is missing or empty.
   */
  public static final Integer DEFAULT_SHUTDOWNHOOK_SERVER_PORT = 45361;
  /**
   * These two keys feed renewCheckPeriod and renewGracePeriod. The values are parsed as int, so
   * they must fit in int range even though the fields are long.
   */
  public static final String CERTIFICATE_RENEW_PERIOD = SERVICE_PID + ".cert.renew.checkperiod";
  public static final String CERTIFICATE_GRACE_PERIOD = SERVICE_PID + ".cert.renew.graceperiod";
  /**
   * When this key is "true", in any case, every getOrDecrypt method reads the .encrypted form of
   * its password instead of the plain one.
   */
  public static final String ENCRYPT_PASSWORDS = SERVICE_PID + ".passwords.encrypt";

  /**
   * Set on every validateAndCommitProps call, so it is non-null after construction unless
   * setPolicyFile later stores null.
   */
  private File policyFile;

  private String clientTrustStoreType;

  private String clientTrustStorePath;

  /**
   * Password fields get their own arrays, because the setters copy and validateCharArrProperty
   * builds a fresh array, but the getters hand out the stored array itself.
   */
  private char[] clientTrustStorePassword;

  private char[] clientTrustStorePasswordEncrypted;

  private String clientKeyStoreType;

  private String clientKeyStorePath;

  private char[] clientKeyStorePassword;

  private char[] clientKeyStorePasswordEncrypted;

  private String clientKeyManagerAlias;

  private char[] clientKeyManagerPassword;

  private char[] clientKeyManagerPasswordEncrypted;

  private String serverTrustStoreType;

  private String serverTrustStorePath;

  private char[] serverTrustStorePassword;

  private char[] serverTrustStorePasswordEncrypted;

  private String serverKeyStoreType;

  private String serverKeyStorePath;

  private char[] serverKeyStorePassword;

  private char[] serverKeyStorePasswordEncrypted;

  private String serverKeyManagerAlias;

  private char[] serverKeyManagerPassword;

  private char[] serverKeyManagerPasswordEncrypted;

  /**
   * Shared by both SSLContextFactory builders; when it is null or empty, setProtocol is not called
   * on the factory.
   */
  private String sslProtocol;
  
  private String defaultKeystorePath;
  
  private String defaultKeystoreType;
  
  private char[] defaultKeystorePassword;
  
  private char[] defaultKeystorePasswordEncrypted;
  
  private String defaultKeystoreAlias;
  
  private char[] defaultKeystoreAliasPassword;

  private char[] defaultKeystoreAliasPasswordEncrypted;

  private String encryptionKeystoreType;

  private String encryptionKeystorePath;

  private char[] encryptionKeystorePassword;

  private char[] encryptionKeystorePasswordEncrypted;

  private String encryptionAlias;

  private char[] encryptionAliasPassword;

  private char[] encryptionAliasPasswordEncrypted;

  private String jceProvider;

  /**
   * Set only from the file, defaulting to false; no setter exists for it.
   */
  private boolean noHostnameVerifier;

  private int shutdownHookServerPort;

  /**
   * -1 when the key is absent or empty.
   */
  private long renewCheckPeriod;
  
  /**
   * 2628000 when the key is absent or empty.
   */
  private long renewGracePeriod;

  private boolean encryptPasswords;
  
  /**
   * The raw map read by the constructor, kept for getFileProperties. It is not updated by the
   * setters or by a later validateAndCommitProps call with another map.
   */
  private Map<String,String> fileProps;

  /**
   * No-Arg Constructor. Uses default path.
   */
  public SecurityAdminConfig() {
    this(CONFIG_FILEPATH); // config file is in security folder
  }

  /**
   * Constructor. Uses configured file path.
   * @param configFilePath The path of the underlying file that holds the SSLContext params.
   */
  public SecurityAdminConfig(String configFilePath) {
    // A missing file does not throw here: getPropertiesFromFile logs and returns an empty map, so
    // every field gets its null or default value.
    File configFile = new File(configFilePath);
    fileProps=getPropertiesFromFile(configFile);
    // Runs after the map is stored, so fileProps keeps the unvalidated strings, including keys
    // this class does not know. A non-numeric port or period value throws NumberFormatException
    // out of the constructor.
    validateAndCommitProps(fileProps);
  }
   
  /**
   * Utility function used to get property maps from a configuration file.
   *
   * @param configFile Configuration file (must exist, formatted <key>=<value>)
   * @return a map of property values loaded from the file or an empty map
   */
  public Map<String, String> getPropertiesFromFile(File configFile)
  {

      // Only logs. The read below still runs, FileReader then throws FileNotFoundException, and
      // the catch logs a read error too, so a missing file gives two error lines and an empty map.
      if (!configFile.exists()) {
        _logger.error(SecurityAdminResources.getInstance().getString("SecurityAdminConfig.configfile.fnf.error", configFile.getPath()));
      }

      // Hashtable rejects null keys and values, but split never yields null, so the put below
      // cannot fail on that.
      Map<String, String> results = new Hashtable<String, String>();

      // try-with-resources closes the reader whether reading ends normally or by exception;
      // FileReader decodes with the platform default charset.
      try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
          String currentLine;
          while ((currentLine = reader.readLine()) != null) {
              // Only zero-length lines are skipped here. A line of spaces passes on and is dropped
              // later because split finds no '=' in it.
              if (currentLine.length() > 0) {
                  // Every tab becomes a space, not only those around '=', so a tab inside a key or
                  // value is stored as a space.
                  currentLine = currentLine.replace("\t", " ");
                  // Only the first '=' and its surrounding whitespace are rewritten: "key = a = b"
                  // becomes "key=a = b". Whitespace before the key and after the value is kept.
                  currentLine = currentLine.replaceFirst("\\s*=\\s*", "=");
                  // Comment markers count only in the first column: "  # x=1" is not a comment and
                  // is stored under the key "  # x".
                  if (!(currentLine.startsWith("#") || currentLine.startsWith("//"))) {
                      // The limit of 2 splits only at the first '=', so "k=a=b" stores key "k"
                      // with value "a=b". Spaces around the first '=' were removed above.
                      String[] lineContents = currentLine.split("=", 2);
                      // A line with no '=' gives one element and is skipped. "key=" gives an empty
                      // value, which the validate methods treat as absent. A repeated key keeps
                      // its last value.
                      if (lineContents.length == 2) {
                          results.put(lineContents[0], lineContents[1]);
                      }
                  }
              }
          }
      } catch (IOException ee) {
          // Lines read before the failure stay in the map; for a missing file the map is empty.
          _logger.error(SecurityAdminResources.getInstance().getString("SecurityAdminConfig.configfile.read.error", configFile.getPath()));
      }
      return results;
  }

  /**
   * @return The map of properties originally read from file or null if not yet populated.
   */
  public Map<String,String> getFileProperties(){
    // Returns the stored map itself, not a copy, so a caller's changes show up in later reads but
    // do not alter fields already committed.
    return fileProps;
  }

  /**
   * @return the policy file referred to in this configuration.
   */
  public synchronized File getPolicyFile() {
    return policyFile;
  }

  /**
   * @param policyFile, the policy file
   */
  public synchronized void setPolicyFile(File policyFile) {
    this.policyFile = policyFile;
  }

  /**
   * @return the trustStoreType for the client (for the client-side SSL handshake)
   */
  public synchronized String getTrustStoreType() {
    // Client-side trust store type; newClientSSLContextFactory passes it to the factory even when
    // null.
    return clientTrustStoreType;
  }

  /**
   * @param trustStoreType the trustStoreType to use for the client
   */
  public synchronized void setTrustStoreType(String trustStoreType) {
    this.clientTrustStoreType = trustStoreType;
  }

  /**
   * @return the trustStoreLocation for the client
   */
  public synchronized String getTrustStorePath() {
    return clientTrustStorePath;
  }

  /**
   * @param trustStorePath sets the trustStore for the client
   */
  public synchronized void setTrustStorePath(String trustStorePath) {
    this.clientTrustStorePath = trustStorePath;
  }

  /**
   * @return the trustStorePassword for the client
   */
  public synchronized char[] getTrustStorePassword() {
    // Returns the stored array itself; a caller that clears it also clears the value
    // newClientSSLContextFactory would use when encryptPasswords is false.
    return clientTrustStorePassword;
  }

  /**
   * @param clientTrustStorePassword the trustStorePassword for the client
   */
  public synchronized void setTrustStorePassword(char[] clientTrustStorePassword) {
    // Copies, so the caller can wipe its own array afterwards without changing the stored
    // password; null clears the field.
    this.clientTrustStorePassword = (clientTrustStorePassword == null ? null :
      Arrays.copyOf(clientTrustStorePassword, clientTrustStorePassword.length));
  }

  private char[] getClientTrustStorePasswordEncrypted() {
    return clientTrustStorePasswordEncrypted;
  }

  /**
   * @param clientTrustStorePasswordEncrypted the trustStorePassword for the client, in 'encrypted' format
   */
  public void setClientTrustStorePasswordEncrypted(char[] clientTrustStorePasswordEncrypted) {
    this.clientTrustStorePasswordEncrypted = clientTrustStorePasswordEncrypted == null ? null :
      Arrays.copyOf(clientTrustStorePasswordEncrypted, clientTrustStorePasswordEncrypted.length);
  }

  public char[] getOrDecryptClientTrustStorePassword() {
    // With encryptPasswords true, the plain field is ignored and elucidate decodes the stored text
    // into a new array; a null or empty encrypted field comes back unchanged. Otherwise the plain
    // field's own array is returned.
    return isEncryptPasswords() ? elucidate(getClientTrustStorePasswordEncrypted()) : getTrustStorePassword();
  }

  /**
   * @return the keyStoreType for the client
   */
  public synchronized String getKeyStoreType() {
    return clientKeyStoreType;
  }

  /**
   * @param clientKeyStoreType the keyStoreType for the client
   */
  public synchronized void setKeyStoreType(String clientKeyStoreType) {
    this.clientKeyStoreType = clientKeyStoreType;
  }

  /**
   * @return the keyStoreLocation
   */
  public synchronized String getKeyStorePath() {
    return clientKeyStorePath;
  }

  /**
   * @param clientKeyStorePath the keyStorePath to use for the client
   */
  public synchronized void setKeyStorePath(String clientKeyStorePath) {
    this.clientKeyStorePath = clientKeyStorePath;
  }

  /**
   * @return the keyStorePassword for the client (For the Java Keystore itself)
   */
  public synchronized char[] getKeyStorePassword() {
    return this.clientKeyStorePassword;
  }

  /**
   * @param clientKeyStorePassword the keyStorePassword to use for the client (for the Java Keystore itself)
   */
  public synchronized void setKeyStorePassword(char[] clientKeyStorePassword) {
    // Same copy-on-set rule as the trust store password; getKeyStorePassword still returns the
    // stored array directly.
    this.clientKeyStorePassword = (clientKeyStorePassword == null ? null :
      Arrays.copyOf(clientKeyStorePassword, clientKeyStorePassword.length));
  }

  private char[] getClientKeyStorePasswordEncrypted() {
    return clientKeyStorePasswordEncrypted;
  }

  /**
   * @param clientKeyStorePasswordEncrypted the keyStorePassword to use for the client (for the client key store itself)
   * (in 'encrypted' form.)
   */
  public void setClientKeyStorePasswordEncrypted(char[] clientKeyStorePasswordEncrypted) {
    this.clientKeyStorePasswordEncrypted = clientKeyStorePasswordEncrypted == null ? null :
      Arrays.copyOf(clientKeyStorePasswordEncrypted, clientKeyStorePasswordEncrypted.length);
  }

  public char[] getOrDecryptClientKeyStorePassword() {
    // Same choice as for the trust store password: the decoded .encrypted value when
    // encryptPasswords is true, otherwise the plain array as stored.
    return isEncryptPasswords() ? elucidate(getClientKeyStorePasswordEncrypted()) : getKeyStorePassword();
  }

  /**
   * @return the keyManagerAlias for the client
   */
  public String getKeyManagerAlias() {
    return clientKeyManagerAlias;
  }

  /**
   * @param clientKeyManagerAlias the keyManagerAlias for the client
   */
  public void setKeyManagerAlias(String clientKeyManagerAlias) {
    this.clientKeyManagerAlias = clientKeyManagerAlias;
  }

  /**
   * @return the keyManagerPassword for the client
   */
  public synchronized char[] getKeyManagerPassword() {
    return clientKeyManagerPassword;
  }

  /**
   * @param clientKeyManagerPassword the keyManagerPassword for the client
   */
  public synchronized void setKeyManagerPassword(char[] clientKeyManagerPassword) {
    // Copies the given array; null clears the password, and the factory builder then skips
    // setKeyManagerPassword.
    this.clientKeyManagerPassword = (clientKeyManagerPassword == null ? null :
      Arrays.copyOf(clientKeyManagerPassword, clientKeyManagerPassword.length));
  }

  private char[] getClientKeyManagerPasswordEncrypted() {
    return clientKeyManagerPasswordEncrypted;
  }

  /**
   * @param clientKeyManagerPasswordEncrypted the keyManagerPassword for the client, in 'encrypted' form
   */
  public void setClientKeyManagerPasswordEncrypted(char[] clientKeyManagerPasswordEncrypted) {
    this.clientKeyManagerPasswordEncrypted = clientKeyManagerPasswordEncrypted == null ? null :
      Arrays.copyOf(clientKeyManagerPasswordEncrypted, clientKeyManagerPasswordEncrypted.length);
  }

  public char[] getOrDecryptClientKeyManagerPassword() {
    // Feeds newClientSSLContextFactory; a null or empty result means no key manager password is
    // given to the factory.
    return isEncryptPasswords() ? elucidate(getClientKeyManagerPasswordEncrypted()) : getKeyManagerPassword();
  }

  /**
   * @return the protocol
   */
  public synchronized String getSslProtocol() {
    return sslProtocol;
  }

  /**
   * @param sslProtocol the protocol to use that supports SSL
   */
  public synchronized void setSslProtocol(String sslProtocol) {
    this.sslProtocol = sslProtocol;
  }

  public String getServerTrustStoreType() {
    return serverTrustStoreType;
  }

  public void setServerTrustStoreType(String serverTrustStoreType) {
    this.serverTrustStoreType = serverTrustStoreType;
  }

  public String getServerTrustStorePath() {
    return serverTrustStorePath;
  }

  public void setServerTrustStorePath(String serverTrustStorePath) {
    this.serverTrustStorePath = serverTrustStorePath;
  }

  /**
   * Private, unlike the matching client getter, so outside code reads the plain server passwords
   * only through the getOrDecrypt methods.
   */
  private char[] getServerTrustStorePassword() {
    return serverTrustStorePassword;
  }

  public void setServerTrustStorePassword(char[] serverTrustStorePassword) {
    // Copies the array; null clears it.
    this.serverTrustStorePassword = (null == serverTrustStorePassword ? null :
      Arrays.copyOf(serverTrustStorePassword, serverTrustStorePassword.length));
  }

  private char[] getServerTrustStorePasswordEncrypted() {
    return serverTrustStorePasswordEncrypted;
  }

  /**
   * @param serverTrustStorePasswordEncrypted the serverTrustStorePassword in 'encrypted' form
   */
  public void setServerTrustStorePasswordEncrypted(char[] serverTrustStorePasswordEncrypted) {
    this.serverTrustStorePasswordEncrypted = serverTrustStorePasswordEncrypted == null ? null :
      Arrays.copyOf(serverTrustStorePasswordEncrypted, serverTrustStorePasswordEncrypted.length);
  }

  public char[] getOrDecryptServerTrustStorePassword() {
    // Picks the server trust store password form by encryptPasswords, exactly as the client
    // variant does.
    return isEncryptPasswords() ? elucidate(getServerTrustStorePasswordEncrypted()) : getServerTrustStorePassword();
  }

  public String getServerKeyStoreType() {
    return serverKeyStoreType;
  }

  public void setServerKeyStoreType(String serverKeyStoreType) {
    this.serverKeyStoreType = serverKeyStoreType;
  }

  public String getServerKeyStorePath() {
    return serverKeyStorePath;
  }

  public void setServerKeyStorePath(String serverKeyStorePath) {
    this.serverKeyStorePath = serverKeyStorePath;
  }

  private char[] getServerKeyStorePassword() {
    return serverKeyStorePassword;
  }

  public void setServerKeyStorePassword(char[] serverKeyStorePassword) {
    this.serverKeyStorePassword = (serverKeyStorePassword == null ? null : Arrays.copyOf(serverKeyStorePassword, serverKeyStorePassword.length));
  }

  private char[] getServerKeyStorePasswordEncrypted() {
    return serverKeyStorePasswordEncrypted;
  }

  /**
   * @param serverKeyStorePasswordEncrypted the serverKeyStorePassword for the server, in 'encrypted' form
   */
  public void setServerKeyStorePasswordEncrypted(char[] serverKeyStorePasswordEncrypted) {
    this.serverKeyStorePasswordEncrypted = (serverKeyStorePasswordEncrypted == null ? null :
      Arrays.copyOf(serverKeyStorePasswordEncrypted, serverKeyStorePasswordEncrypted.length));
  }

  public char[] getOrDecryptServerKeyStorePassword() {
    // Decoded .encrypted value or plain array, by encryptPasswords; used for the server key store.
    return isEncryptPasswords() ? elucidate(getServerKeyStorePasswordEncrypted()) : getServerKeyStorePassword();
  }

  public String getServerKeyManagerAlias() {
    return serverKeyManagerAlias;
  }

  public void setServerKeyManagerAlias(String serverKeyManagerAlias) {
    this.serverKeyManagerAlias = serverKeyManagerAlias;
  }

  private char[] getServerKeyManagerPassword() {
    return serverKeyManagerPassword;
  }

  public void setServerKeyManagerPassword(char[] serverKeyManagerPassword) {
    this.serverKeyManagerPassword =
      (serverKeyManagerPassword == null ? null : Arrays.copyOf(serverKeyManagerPassword, serverKeyManagerPassword.length));
  }

  private char[] getServerKeyManagerPasswordEncrypted() {
    return serverKeyManagerPasswordEncrypted;
  }

  /**
   * @param serverKeyManagerPasswordEncrypted the serverKeyManagerPassword for the server, in 'encrypted' form
   */
  public void setServerKeyManagerPasswordEncrypted(char[] serverKeyManagerPasswordEncrypted) {
    this.serverKeyManagerPasswordEncrypted = (serverKeyManagerPasswordEncrypted == null ? null :
      Arrays.copyOf(serverKeyManagerPasswordEncrypted, serverKeyManagerPasswordEncrypted.length));
  }

  public char[] getOrDecryptServerKeyManagerPassword() {
    // Result goes to setKeyManagerPassword in newServerSSLContextFactory only when it is non-null
    // and non-empty.
    return isEncryptPasswords() ? elucidate(getServerKeyManagerPasswordEncrypted()) : getServerKeyManagerPassword();
  }

  public String getDefaultKeyStoreAlias() {
	  return defaultKeystoreAlias;
  }

  public void setDefaultKeyStoreAlias(String defaultKeystoreAlias) {
	  this.defaultKeystoreAlias = defaultKeystoreAlias;
  }

  private char[] getDefaultKeyStoreAliasPassword() {
	  return defaultKeystoreAliasPassword;
  }

  public void setDefaultKeyStoreAliasPassword(char[] defaultKeystoreAliasPassword) {
	  this.defaultKeystoreAliasPassword = (null == defaultKeystoreAliasPassword ? null : Arrays.copyOf(defaultKeystoreAliasPassword, defaultKeystoreAliasPassword.length));
  }

  private char[] getDefaultKeystoreAliasPasswordEncrypted() {
    return defaultKeystoreAliasPasswordEncrypted;
  }

  /**
   * @param defaultKeystoreAliasPasswordEncrypted the defaultKeystoreAliasPassword, passed in 'encrypted' form
   */
  public void setDefaultKeystoreAliasPasswordEncrypted(char[] defaultKeystoreAliasPasswordEncrypted) {
    this.defaultKeystoreAliasPasswordEncrypted = (defaultKeystoreAliasPasswordEncrypted == null ? null :
      Arrays.copyOf(defaultKeystoreAliasPasswordEncrypted, defaultKeystoreAliasPasswordEncrypted.length));
  }

  public char[] getOrDecryptDefaultKeystoreAliasPassword() {
    // Same flag-driven choice for the default keystore alias password; a null field in the chosen
    // form gives null.
    return isEncryptPasswords() ? elucidate(getDefaultKeystoreAliasPasswordEncrypted()) :
      getDefaultKeyStoreAliasPassword();
  }

  public String getDefaultKeystorePath() {
	  return defaultKeystorePath;
  }

  public void setDefaultKeystorePath(String defaultKeystorePath) {
	  this.defaultKeystorePath = defaultKeystorePath;
  }

  public String getDefaultKeystoreType() {
	  return defaultKeystoreType;
  }

  public void setDefaultKeystoreType(String defaultKeystoreType) {
	  this.defaultKeystoreType = defaultKeystoreType;
  }

  private char[] getDefaultKeystorePassword() {
	  return defaultKeystorePassword;
  }

  public void setDefaultKeystorePassword(char[] defaultKeystorePassword) {
	  this.defaultKeystorePassword = (null == defaultKeystorePassword ? null : Arrays.copyOf(defaultKeystorePassword, defaultKeystorePassword.length));
  }

  private char[] getDefaultKeystorePasswordEncrypted() {
    return defaultKeystorePasswordEncrypted;
  }

  /**
   * @param defaultKeystorePasswordEncrypted the defaultKeystorePassword, in 'encrypted' form
   */
  public void setDefaultKeystorePasswordEncrypted(char[] defaultKeystorePasswordEncrypted) {
    this.defaultKeystorePasswordEncrypted =
      (defaultKeystorePasswordEncrypted == null ? null : Arrays.copyOf(defaultKeystorePasswordEncrypted, defaultKeystorePasswordEncrypted.length));
  }

  public char[] getOrDecryptDefaultKeystorePassword() {
    // Uses the default keystore's plain or encrypted password, depending on encryptPasswords at
    // the moment of the call.
    return isEncryptPasswords() ? elucidate(getDefaultKeystorePasswordEncrypted()) : getDefaultKeystorePassword();
  }

  public String getEncryptionKeystorePath() {
    return encryptionKeystorePath;
  }

  public void setEncryptionKeystorePath(String encryptionKeystorePath) {
    this.encryptionKeystorePath = encryptionKeystorePath;
  }

  public String getEncryptionKeystoreType() {
    return encryptionKeystoreType;
  }

  public void setEncryptionKeystoreType(String encryptionKeystoreType) {
    this.encryptionKeystoreType = encryptionKeystoreType;
  }

  public char[] getEncryptionKeystorePassword() {
    return encryptionKeystorePassword;
  }

  public void setEncryptionKeystorePassword(char[] encryptionKeystorePassword) {
    // Copies the array; null clears it. Both this plain form and the encrypted form have public
    // getters.
    this.encryptionKeystorePassword = (encryptionKeystorePassword == null ? null :
      Arrays.copyOf(encryptionKeystorePassword, encryptionKeystorePassword.length));
  }

  public char[] getEncryptionKeystorePasswordEncrypted() {
    return encryptionKeystorePasswordEncrypted;
  }

  /**
   * @param encryptionKeystorePasswordEncrypted the encryptionKeystorePassword, in 'encrypted' form
   */
  public void setEncryptionKeystorePasswordEncrypted(char[] encryptionKeystorePasswordEncrypted) {
    this.encryptionKeystorePasswordEncrypted = (encryptionKeystorePasswordEncrypted == null ? null :
      Arrays.copyOf(encryptionKeystorePasswordEncrypted, encryptionKeystorePasswordEncrypted.length));
  }

  public char[] getOrDecryptEncryptionKeystorePassword() {
    // The plain form is returned as stored, and the encrypted form is decoded into a new array.
    return isEncryptPasswords() ? elucidate(getEncryptionKeystorePasswordEncrypted()) :
      getEncryptionKeystorePassword();
  }

  public String getEncryptionAlias() {
    return encryptionAlias;
  }

  public void setEncryptionAlias(String encryptionAlias) {
    this.encryptionAlias = encryptionAlias;
  }

  public char[] getEncryptionAliasPassword() {
    return encryptionAliasPassword;
  }

  public void setEncryptionAliasPassword(char[] encryptionAliasPassword) {
    this.encryptionAliasPassword = (encryptionAliasPassword == null ? null :
      Arrays.copyOf(encryptionAliasPassword, encryptionAliasPassword.length));
  }

  public char[] getEncryptionAliasPasswordEncrypted() {
    return encryptionAliasPasswordEncrypted;
  }

  /**
   * @param encryptionAliasPasswordEncrypted the encryptionAliasPassword, in 'encrypted' form
   */
  public void setEncryptionAliasPasswordEncrypted(char[] encryptionAliasPasswordEncrypted) {
    this.encryptionAliasPasswordEncrypted = (encryptionAliasPasswordEncrypted == null ? null :
      Arrays.copyOf(encryptionAliasPasswordEncrypted, encryptionAliasPasswordEncrypted.length));
  }

  public char[] getOrDecryptEncryptionAliasPassword() {
    // Chooses between the two encryption alias password fields by encryptPasswords, like every
    // other getOrDecrypt method.
    return isEncryptPasswords() ? elucidate(getEncryptionAliasPasswordEncrypted()) : getEncryptionAliasPassword();
  }

  /**
   * @return the JCE provider
   */
  public String getJceProvider() {
    return jceProvider;
  }

  /**
   * @param jceProvider the JCE provider
   */
  public void setJceProvider(String jceProvider) {
    this.jceProvider = jceProvider;
  }

  /**
   * @return the configured port to use for the shutdown hook server.
   */
  public int getShutdownHookServerPort() {
    // 45361 unless the file sets another value; no range check is made, so any int read from the
    // file is returned as is.
    return shutdownHookServerPort;
  }

  /**
   * @param shutdownHookServerPort the port to use for the shutdown hook server.
   */
  public void setShutdownHookServerPort(int shutdownHookServerPort) {
    this.shutdownHookServerPort = shutdownHookServerPort;
  }

  /**
   * @return true if we are not going to use a hostname verifier when talking to https endpoints, false otherwise.
   */
  public boolean isNoHostnameVerifier() {
    return noHostnameVerifier;
  }

  public long getRenewCheckPeriod() {
    // -1 unless the file or setRenewCheckPeriod gives another value.
    return this.renewCheckPeriod;
  }

  public void setRenewCheckPeriod(long renewCheckPeriod) {
    this.renewCheckPeriod = renewCheckPeriod;
  }

  public long getRenewGracePeriod() {
    // 2628000 unless the file or setRenewGracePeriod gives another value.
    return this.renewGracePeriod;
  }

  public void setRenewGracePeriod(long renewGracePeriod) {
    this.renewGracePeriod = renewGracePeriod;
  }

  public boolean isEncryptPasswords() {
    // Read by every getOrDecrypt method on each call, so changing it switches all passwords
    // between their plain and encrypted forms at once.
    return encryptPasswords;
  }

  public void setEncryptPasswords(boolean encryptPasswords) {
    // Only flips which stored form is read; it does not convert passwords between forms, so the
    // other form must already be set.
    this.encryptPasswords = encryptPasswords;
  }

  /**
   * Validates the given properties and assigns to corresponding fields for configuration.
   *
   * @param props The Map with config properties
   */
  public void validateAndCommitProps(Map<String, String> props) {

    // When the mbs.sm system property is set, the default policy file is always used
    String policyFilePath = validateFileProperty(props, SecurityAdminConfig.PROP_POLICYFILE);
    // Apart from that case, a configured path wins only when validateFileProperty found an
    // existing regular file. An absent, empty, missing or directory path falls back to
    // DEFAULT_POLICYFILE.
    this.policyFile = (System.getProperty("mbs.sm") == null && policyFilePath != null) ?
      (new File(policyFilePath)) : (new File(SecurityAdminConfig.DEFAULT_POLICYFILE));

    // TrustStore's values
    this.clientTrustStorePath = validateFileProperty(props, SecurityAdminConfig.PROP_CLIENT_TRUSTSTORE_PATH);
    // Both the plain and the .encrypted password are read whatever encryptPasswords says; the flag
    // only picks one at read time.
    this.clientTrustStorePassword = validateCharArrProperty(props, SecurityAdminConfig.PROP_CLIENT_TRUSTSTORE_PW);
    this.clientTrustStorePasswordEncrypted = validateCharArrProperty(props, SecurityAdminConfig.PROP_CLIENT_TRUSTSTORE_ENCRYPTED_PW);
    // Every field is reassigned on each call, so a key missing from props resets its field to null
    // or its default rather than keeping a value set earlier through a setter.
    this.clientTrustStoreType = validateStringProperty(props, SecurityAdminConfig.PROP_CLIENT_TRUSTSTORE_TYPE);

    // Identity's value (for us)
    this.clientKeyStorePath = validateFileProperty(props, SecurityAdminConfig.PROP_CLIENT_KEYSTORE_PATH);
    this.clientKeyStoreType = validateStringProperty(props, SecurityAdminConfig.PROP_CLIENT_KEYSTORE_TYPE);
    this.clientKeyStorePassword = validateCharArrProperty(props, SecurityAdminConfig.PROP_CLIENT_KEYSTORE_PW);
    this.clientKeyStorePasswordEncrypted = validateCharArrProperty(props, SecurityAdminConfig.PROP_CLIENT_KEYSTORE_ENCRYPTED_PW);

    // Our cert should have an alias for use with the keymanager
    this.clientKeyManagerAlias = validateStringProperty(props, SecurityAdminConfig.PROP_CLIENT_KEYMANAGER_ALIAS);
    this.clientKeyManagerPassword = validateCharArrProperty(props, SecurityAdminConfig.PROP_CLIENT_KEYMANAGER_PW);
    this.clientKeyManagerPasswordEncrypted = validateCharArrProperty(props, SecurityAdminConfig.PROP_CLIENT_KEYMANAGER_ENCRYPTED_PW);

    this.serverTrustStorePath = validateFileProperty(props, SecurityAdminConfig.PROP_SERVER_TRUSTSTORE_PATH);
    this.serverTrustStorePassword = validateCharArrProperty(props, SecurityAdminConfig.PROP_SERVER_TRUSTSTORE_PW);
    this.serverTrustStorePasswordEncrypted = validateCharArrProperty(props, SecurityAdminConfig.PROP_SERVER_TRUSTSTORE_ENCRYPTED_PW);
    this.serverTrustStoreType = validateStringProperty(props, SecurityAdminConfig.PROP_SERVER_TRUSTSTORE_TYPE);

    // Identity's value (for us)
    this.serverKeyStorePath = validateFileProperty(props, SecurityAdminConfig.PROP_SERVER_KEYSTORE_PATH);
    this.serverKeyStoreType = validateStringProperty(props, SecurityAdminConfig.PROP_SERVER_KEYSTORE_TYPE);
    this.serverKeyStorePassword = validateCharArrProperty(props, SecurityAdminConfig.PROP_SERVER_KEYSTORE_PW);
    this.serverKeyStorePasswordEncrypted = validateCharArrProperty(props, SecurityAdminConfig.PROP_SERVER_KEYSTORE_ENCRYPTED_PW);

    // Our cert should have an alias for use with the keymanager
    this.serverKeyManagerAlias = validateStringProperty(props, SecurityAdminConfig.PROP_SERVER_KEYMANAGER_ALIAS);
    this.serverKeyManagerPassword = validateCharArrProperty(props, SecurityAdminConfig.PROP_SERVER_KEYMANAGER_PW);
    this.serverKeyManagerPasswordEncrypted = validateCharArrProperty(props, SecurityAdminConfig.PROP_SERVER_KEYMANAGER_ENCRYPTED_PW);
    
    // SSL Protocol to speak
    this.sslProtocol = validateStringProperty(props, SecurityAdminConfig.PROP_SSLCONTEXT_PROTOCOL);

    // Default keystore parameters
    this.defaultKeystorePath = validateFileProperty(props, SecurityAdminConfig.DEFAULT_KEYSTORE_PATH);
    this.defaultKeystoreType = validateStringProperty(props, SecurityAdminConfig.DEFAULT_KEYSTORE_TYPE);
    this.defaultKeystorePassword = validateCharArrProperty(props, SecurityAdminConfig.DEFAULT_KEYSTORE_PW);
    this.defaultKeystorePasswordEncrypted = validateCharArrProperty(props, SecurityAdminConfig.DEFAULT_KEYSTORE_ENCRYPTED_PW);
    this.defaultKeystoreAlias = validateStringProperty(props, SecurityAdminConfig.DEFAULT_ALIAS);
    this.defaultKeystoreAliasPassword = validateCharArrProperty(props, SecurityAdminConfig.DEFAULT_ALIAS_PW);
    this.defaultKeystoreAliasPasswordEncrypted = validateCharArrProperty(props, SecurityAdminConfig.DEFAULT_ALIAS_ENCRYPTED_PW);

    // Keystore parameters for encryption
    this.encryptionKeystorePath = validateFileProperty(props, SecurityAdminConfig.PROP_ENCRYPT_PATH);
    this.encryptionKeystoreType = validateStringProperty(props, SecurityAdminConfig.PROP_ENCRYPT_TYPE);
    this.encryptionKeystorePassword = validateCharArrProperty(props, SecurityAdminConfig.PROP_ENCRYPT_PW);
    this.encryptionKeystorePasswordEncrypted = validateCharArrProperty(props, SecurityAdminConfig.PROP_ENCRYPT_ENCRYPTED_PW);
    this.encryptionAlias = validateStringProperty(props, SecurityAdminConfig.PROP_ENCRYPT_ALIAS);
    this.encryptionAliasPassword = validateCharArrProperty(props, SecurityAdminConfig.PROP_ENCRYPT_ALIAS_PW);
    this.encryptionAliasPasswordEncrypted = validateCharArrProperty(props, SecurityAdminConfig.PROP_ENCRYPT_ALIAS_ENCRYPTED_PW);

    // shutdown hook server port
    this.shutdownHookServerPort = validateIntegerProperty(props, SecurityAdminConfig.PROP_SHUTDOWNHOOK_SERVER_PORT,
      SecurityAdminConfig.DEFAULT_SHUTDOWNHOOK_SERVER_PORT);

    // Other properties
    this.jceProvider = validateStringProperty(props, SecurityAdminConfig.PROP_JCE_PROVIDER);
    // Only the text true, in any case, gives true. "yes", "1" or an empty value give false,
    // because validateBoolProperty does not treat empty as absent.
    this.noHostnameVerifier = validateBoolProperty(props, SecurityAdminConfig.PROP_NO_HOSTNAME_VERIFIER, false);

    // Parsed as int and widened to long; -1 when absent or empty.
    this.renewCheckPeriod = validateIntegerProperty(props, SecurityAdminConfig.CERTIFICATE_RENEW_PERIOD, -1);
    // A value such as "30 days", or "100 " with a trailing space kept by the parser, makes
    // Integer.parseInt throw NumberFormatException.
    this.renewGracePeriod = validateIntegerProperty(props, SecurityAdminConfig.CERTIFICATE_GRACE_PERIOD, 2628000);

    // Read last, but the getOrDecrypt methods check it only when called, so its place in this
    // sequence does not matter.
    this.encryptPasswords = validateBoolProperty(props, SecurityAdminConfig.ENCRYPT_PASSWORDS, false);
  }

  /**
   * Returns the canonical absolute path of an existing regular file, or null when the key is
   * absent, empty or invalid.
   */
  private String validateFileProperty(Map<String, String> props, String property) {
    String path = props.get(property);
    if (path == null || path.isEmpty()) {
      return null;
    }
    try {
      // The configured text is always appended to ROOT_FOLDER, even when it starts with a
      // separator. With root /data/, "/etc/ks.jks" becomes /data//etc/ks.jks, which canonicalizes
      // to /data/etc/ks.jks, and "../keys/a.jks" becomes /keys/a.jks.
      File file = (new File(ROOT_FOLDER + path).getCanonicalFile());
      // A directory or missing file logs the configured text, not the resolved path, and is
      // treated the same as an absent key.
      if (!file.exists() || !file.isFile()) {
        _logger.error(_resources.getString("SecurityAdminConfig.filepath.error", path));
        return null;
      } else {
        // getCanonicalFile has already removed '.' and '..' parts and resolved links, so this
        // absolute path is the canonical one.
        return file.getAbsolutePath();
      }
    } catch (IOException ee) {
      // getCanonicalFile can throw IOException on a file-system error; it is logged with its stack
      // trace and handled like a missing file.
      _logger.error(_resources.getString("SecurityAdminConfig.filepath.error", path), ee);
      return null;
    }
  }

  private String validateStringProperty(Map<String, String> props, String property) {
    String prop = props.get(property);
    // Empty counts as absent, so "key=" and no key both give null; a value made only of whitespace
    // is returned unchanged.
    if (prop == null || prop.isEmpty()) {
      return null;
    } else {
      return prop;
    }
  }

  private char[] validateCharArrProperty(Map<String, String> props, String property) {
    String strProp = validateStringProperty(props, property);
    // toCharArray makes a fresh array on each call, so each field owns its array.
    return (strProp == null ? null : strProp.toCharArray());
  }

  private int validateIntegerProperty(Map<String, String> props, String property, int defaultValue) {
    String strProp = validateStringProperty(props, property);
    // Integer.parseInt accepts only an optional sign and digits. Anything else, or a value outside
    // int range, throws NumberFormatException to the caller.
    return (strProp == null ? defaultValue : Integer.parseInt(strProp));
  }

  private boolean validateBoolProperty(Map<String, String> props, String property, boolean defaultValue) {
    String strVal = props.get(property);
    // Reads the map directly instead of using validateStringProperty, so an empty value yields
    // false rather than defaultValue; Boolean.valueOf gives true only for "true", ignoring case.
    return (strVal == null ? defaultValue : Boolean.valueOf(strVal).booleanValue());
  }

  /**
   * @return An SSLContextFactory that is a peer to this SecurityAdminConfig object.
   */
  public SSLContextFactory newClientSSLContextFactory() {
    // Builds a new factory on each call from the current client fields, so later setter calls do
    // not change factories already returned.
    SSLContextFactory factory = new SSLContextFactory();
    factory.setTrustStoreType(this.clientTrustStoreType);
    char[] trustStorePw = getOrDecryptClientTrustStorePassword();
    // A null or empty password is not passed at all. Types, paths and the alias are passed even
    // when null.
    if (trustStorePw != null && trustStorePw.length > 0) {
      factory.setTrustStorePassword(String.valueOf(trustStorePw));
    }
    factory.setTrustStorePath(this.clientTrustStorePath);
    factory.setKeyStoreType(this.clientKeyStoreType);
    char[] keyStorePw = getOrDecryptClientKeyStorePassword();
    if (keyStorePw != null && keyStorePw.length > 0) {
      factory.setKeyStorePassword(String.valueOf(keyStorePw));
    }
    factory.setKeyStorePath(this.clientKeyStorePath);
    factory.setCertAlias(this.clientKeyManagerAlias);
    char[] keyMgrPassword = getOrDecryptClientKeyManagerPassword();
    if (keyMgrPassword != null && keyMgrPassword.length > 0) {
      factory.setKeyManagerPassword(String.valueOf(keyMgrPassword));
    }
    // sslProtocol from the file is already null when empty; the empty check matters only for
    // values given through setSslProtocol.
    if (null != this.sslProtocol && !this.sslProtocol.isEmpty()) {
      factory.setProtocol(this.sslProtocol);
    }
    return factory;
  }

  /**
   * @return An SSLContextFactory that is a peer to this SecurityAdminConfig object.
   */
  public SSLContextFactory newServerSSLContextFactory() {
    // Same steps as newClientSSLContextFactory, but from the server fields; sslProtocol is shared
    // by both builders.
    SSLContextFactory factory = new SSLContextFactory();
    factory.setTrustStoreType(this.serverTrustStoreType);
    char[] trustStorePw = getOrDecryptServerTrustStorePassword();
    if (trustStorePw != null && trustStorePw.length > 0) {
      factory.setTrustStorePassword(String.valueOf(trustStorePw));
    }
    factory.setTrustStorePath(this.serverTrustStorePath);
    factory.setKeyStoreType(this.serverKeyStoreType);
    char[] keyStorePw = getOrDecryptServerKeyStorePassword();
    if (keyStorePw != null && keyStorePw.length > 0) {
      factory.setKeyStorePassword(String.valueOf(keyStorePw));
    }
    factory.setKeyStorePath(this.serverKeyStorePath);
    factory.setCertAlias(this.serverKeyManagerAlias);
    char[] managerPass = getOrDecryptServerKeyManagerPassword();
    if (managerPass != null && managerPass.length > 0) {
      factory.setKeyManagerPassword(String.valueOf(managerPass));
    }
    if (null != this.sslProtocol && !this.sslProtocol.isEmpty()) {
      factory.setProtocol(this.sslProtocol);
    }
    return factory;
  }

  /**
   * Takes a char array and 'obfuscates' its contents
   * @param input an array of chars to act on
   * @return the obfuscated form of '<code>input</code>', or null on an encoding error
   */
  public static char[] obfuscate(char[] input) {
    // Null and empty input come back as the same reference, not a copy.
    if (null == input || 0 == input.length) {
      return input;
    }
    try {
      // Chars become bytes in the platform default charset, then get two Base64 passes: "ab" gives
      // "YWI=", then "WVdJPQ==". Those bytes are then XORed with their indexes.
      byte[] bytes = xorWithIndex(Base64.encode(Base64.encode(new String(input).getBytes())));
      // The last Base64 pass turns the XORed bytes, which need not be printable, back into ASCII
      // text. UTF-8 support is required of every Java platform, so the catch below is not expected
      // to run.
      return (new String(Base64.encode(bytes), "UTF-8")).toCharArray();
    } catch (UnsupportedEncodingException uex) {
      _logger.error(SecurityAdminResources.getInstance().getString("SecurityAdminConfig.encoding.error", uex.getLocalizedMessage()));
      return null;
    }
  }

  /**
   * Takes a char array and 'un-obfuscates' its contents
   * @param input an array of chars to act on
   * @return the un-obfuscated form of '<code>input</code>', or null on an encoding error
   */
  public static char[] elucidate(char[] input) {
    if (null == input || 0 == input.length) {
      return input;
    }
    try {
      byte[] bytes = xorWithIndex(Base64.decode(new String(input).getBytes()));
      // Two more Base64 decodes recover the original bytes, which are read as UTF-8 into a new
      // array; the input array is left untouched.
      return (new String(Base64.decode(Base64.decode(bytes)), "UTF-8")).toCharArray();
    } catch (UnsupportedEncodingException uex) {
      _logger.error(SecurityAdminResources.getInstance().getString("SecurityAdminConfig.encoding.error", uex.getLocalizedMessage()));
      return null;
    }
  }

  /**
   * Takes a byte array and applies the XOR function with the index of that byte in the array. Can be used to encrypt/decrypt a byte array.
   *
   * @param input the byte array to XOR bytewise with its array index
   * @return the result of the xor function on each byte in the array
   */
  public static byte[] xorWithIndex(byte[] input) {
    // Null and empty input are returned as the same reference.
    if (null == input || 0 == input.length) {
      return input;
    }
    // A new array is returned; the input is not changed.
    byte[] result = new byte[input.length];
    for (int index = 0; index < input.length; index++) {
      // The index is cut to its low 8 bits, so the XOR value repeats every 256 bytes. Index 1
      // turns 0x41 into 0x40, and so does index 257. Running the result through this method again
      // gives back the original bytes, which elucidate relies on.
      result[index] = ((byte)(input[index] ^ (byte)index));
    }
    return result;
  }
}
