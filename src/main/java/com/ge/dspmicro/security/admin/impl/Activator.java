package com.ge.dspmicro.security.admin.impl;

import com.ge.dspmicro.security.admin.api.ISecurityConfigAdmin;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.admin.api.SecurityAdminConfig;
import com.ge.dspmicro.security.admin.api.SecurityAdminResources;
import com.ge.dspmicro.security.shutdownhook.PredixMachineShutdownHook;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;
import com.ge.dspmicro.security.sslcontext.impl.SSLContextFactoryWrapper;

import java.io.IOException;
import java.security.Security;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activator for the Security Admin Service
 *
 */
public class Activator implements BundleActivator, ServiceListener {

	private static final String FELIX_HTTP_SERVICE_PID = "org.apache.felix.http";

    private static final String HTTP_KEYSTORE_PATH_PROP = "org.apache.felix.https.keystore";
    private static final String HTTP_KEYSTORE_TYPE_PROP = "org.apache.felix.https.keystore.type";
    private static final String HTTP_KEYSTORE_PASSWORD_PROP = "org.apache.felix.https.keystore.password";
    private static final String HTTP_KEYSTORE_KEY_PASSWORD_PROP  = "org.apache.felix.https.keystore.key.password";
    private static final String HTTP_TRUSTSTORE_PATH_PROP = "org.apache.felix.https.truststore";
    private static final String HTTP_TRUSTSTORE_TYPE_PROP  = "org.apache.felix.https.truststore.type";
    private static final String HTTP_TRUSTSTORE_PASSWORD_PROP = "org.apache.felix.https.truststore.password";

    private static final String FELIX_HTTP_CLASS = "org.apache.felix.http.cometd.CometdService";

	private static final Logger _logger = LoggerFactory.getLogger(Activator.class);
	private static final SecurityAdminResources _resource = SecurityAdminResources.getInstance();

	private SecurityAdminConfig securityAdminConfig;
	private SSLContextFactoryWrapper factoryWrapper;

	private ServiceRegistration<ISSLContextFactoryService> serviceSSLRegistration;
	private ServiceRegistration<ISecurityUtils> securityUtilsRegistration;

	private BundleContext context;

	private ServiceReference<ConfigurationAdmin> configAdminRef;
	private ConfigurationAdmin configAdmin;

	private ServiceRegistration<ISecurityConfigAdmin> securityConfigAdminRegistration;


	//graceful shutdown hook
	private PredixMachineShutdownHook shutdownhook;
	/**
	 * {@inheritDoc}
	 * @throws IOException 
	 */
	@Override
	public void start(BundleContext bc) throws Exception {

	    // obfuscates the passwords in the config file if password encryption is enabled
	    obfuscatePasswords(SecurityAdminConfig.CONFIG_FILEPATH);
	    
		this.context = bc;
		// Create Security Admin Config to load properties
		this.securityAdminConfig = new SecurityAdminConfig();
		//set up OSGi service
		this.factoryWrapper = new SSLContextFactoryWrapper(securityAdminConfig.newClientSSLContextFactory(),
															securityAdminConfig.newServerSSLContextFactory());
		this.factoryWrapper.configHttpsURLConnectionDefaults(securityAdminConfig);
		this.serviceSSLRegistration = context.registerService(ISSLContextFactoryService.class, factoryWrapper, null);

		this.securityConfigAdminRegistration = context.registerService(ISecurityConfigAdmin.class, new SecurityConfigAdminImpl(SecurityAdminConfig.CONFIG_FILEPATH), null);
		
		this.shutdownhook = new PredixMachineShutdownHook(this.securityAdminConfig, bc);
		this.shutdownhook.start();

		/**
		 * Conditional registration of security utils service.  This is in the event where there
		 * might be no configuration admin available. 
		 */
		configAdminRef = context.getServiceReference(ConfigurationAdmin.class);
		// If ConfigurationAdmin is already running, it is used at once. Otherwise the listener
		// does the same two steps when that service is registered.
		if (configAdminRef != null){
			configAdmin = context.getService(configAdminRef);
			//set configuration properties
			registerSecurityUtils(configAdmin);
			setFelixHttpProps(configAdmin);
		} else {
			// The filter comes out as "(objectClass=org.osgi.service.cm.ConfigurationAdmin)".
			context.addServiceListener(this, getServiceFilter(ConfigurationAdmin.class));
		}

        //load extensions
        try {
            // Throwable is caught so that a failing extension, even one that throws an Error, is
            // logged and does not abort bundle start.
            ServiceExtensions.loadExtension();
        } catch (Throwable ee) {
            _logger.error(_resource.getString("Activator.error_loading_extension"), ee);
        }

        //add the bouncy castle security provider if it is not registered yet
        if(Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
	}
	
	/**
	 * Set security admin props in Felix web service as long as that library is installed.
	 * @param configAdmin - the config admin service
	 */
	private void setFelixHttpProps(ConfigurationAdmin configAdmin) {
		// Class.forName only probes whether the Felix HTTP bundle is visible. If it is absent, no
		// configuration is written and start continues.
		try {
		    //attempt to load the class
		    Class<?> httpServiceClass = Class.forName(FELIX_HTTP_CLASS);
		    // A Hashtable rejects null keys and values, so every value put here must be non-null.
		    Dictionary<String, String> props = new Hashtable<String,String>();
		    setKeystoreProps(securityAdminConfig, props);
		    setTruststoreProps(securityAdminConfig, props);
		    // This runs last, so any org.apache.felix.http* entry in the file overwrites a
		    // keystore or truststore value set above. For example, org.apache.felix.https.keystore
		    // matches that prefix.
		    setAllFelixHttpProps(securityAdminConfig.getFileProperties(), props);
            //get Felix http service
            Bundle felixHttpBundle = FrameworkUtil.getBundle(httpServiceClass);
            // Passing the bundle location binds this configuration to the Felix HTTP bundle. The
            // update below replaces all of its properties.
            Configuration httpConfig = configAdmin.getConfiguration(FELIX_HTTP_SERVICE_PID,
                    felixHttpBundle.getLocation());
            //set properties
            httpConfig.update(props);
		} catch (ClassNotFoundException ee) {
            // Only a one-line notice is logged by default; the stack trace appears only at debug
            // level.
            _logger.info(_resource.getString("Activator.felix_not_installed"));
            if(_logger.isDebugEnabled()) {
                _logger.debug(_resource.getString("Activator.felix_not_installed"), ee);
            }
		} catch (IOException ee) {
		    // A failure to read or update the configuration is logged, and start still completes.
		    _logger.error(_resource.getString("Activator.error_loading_config", FELIX_HTTP_SERVICE_PID), ee);
		}
	}
	
    private void setKeystoreProps( SecurityAdminConfig config,  Dictionary<String, String> props) {
        if(config.getServerKeyStorePath() != null) {
            props.put(HTTP_KEYSTORE_PATH_PROP, config.getServerKeyStorePath());
            char[] storePass = config.getOrDecryptServerKeyStorePassword();
            // A missing password is stored as an empty string because the Hashtable cannot hold
            // null.
            props.put(HTTP_KEYSTORE_PASSWORD_PROP, storePass == null ? "" : String.valueOf(storePass));
            char[] managerPass = config.getOrDecryptServerKeyManagerPassword();
            props.put(HTTP_KEYSTORE_KEY_PASSWORD_PROP, managerPass == null ? "" : String.valueOf(managerPass));
            // Like the truststore type, the keystore type is added only when one is set.
            if(config.getServerKeyStoreType() != null) {
                props.put(HTTP_KEYSTORE_TYPE_PROP, config.getServerKeyStoreType());
            }
        }
    }

    private void setTruststoreProps( SecurityAdminConfig config,  Dictionary<String, String> props) {
        // Truststore entries are added only when a server truststore path is configured. The type is
        // added only when one is set.
        if(config.getServerTrustStorePath() != null) {
            props.put(HTTP_TRUSTSTORE_PATH_PROP, config.getServerTrustStorePath());
            if(config.getServerTrustStoreType() != null) {
                props.put(HTTP_TRUSTSTORE_TYPE_PROP, config.getServerTrustStoreType());
            }
            char[] trustPass = config.getOrDecryptServerTrustStorePassword();
            props.put(HTTP_TRUSTSTORE_PASSWORD_PROP, trustPass == null ? "" : String.valueOf(trustPass));
        }
    }
	
	/**
	 * Copies all props from config-security-admin to the Felix Admin Config props.
	 * By doing this, other properties can be set in felix without needing any additional work.
	 * @param secAdminProps
	 * @param props
	 */
	private void setAllFelixHttpProps(Map<String, String> secAdminProps, Dictionary<String, String> props) {
	    for(String key : secAdminProps.keySet()) {
	        if(key.startsWith("org.apache.felix.http")) {
	            props.put(key, secAdminProps.get(key));
	        }
	    }
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stop(BundleContext bc) throws Exception {
		// This releases the reference obtained with getService in start or serviceChanged.
		if(configAdminRef != null){
			bc.ungetService(configAdminRef);
		}
		if (serviceSSLRegistration != null) {
			serviceSSLRegistration.unregister();
			serviceSSLRegistration = null;
		}
		if(securityUtilsRegistration != null) {
			securityUtilsRegistration.unregister();
			securityUtilsRegistration = null;
		}
		if (securityConfigAdminRegistration != null) {
		    securityConfigAdminRegistration.unregister();
		    securityConfigAdminRegistration =  null;
		}
		if(shutdownhook != null) {
		    shutdownhook.shutdown();
		}
	}

	public SecurityAdminConfig getSecurityAdminConfig() {
		return this.securityAdminConfig;
	}

	@Override
	public void serviceChanged(ServiceEvent event) {
		// Only REGISTERED events are handled; modification and unregistration of
		// ConfigurationAdmin are ignored.
		switch (event.getType()) {
		case ServiceEvent.REGISTERED:
			//set class variable
			//store the service reference
			this.configAdminRef = context.getServiceReference(ConfigurationAdmin.class);
			Object configAdminCandidate = context.getService(this.configAdminRef);
			if (configAdminCandidate != null && configAdminCandidate instanceof ConfigurationAdmin){
				if (_logger.isDebugEnabled()) {
					_logger.debug("Configuration Admin service found, setting it in security utils");
				}
				this.configAdmin = (ConfigurationAdmin)configAdminCandidate;
				registerSecurityUtils(this.configAdmin);
				setFelixHttpProps(this.configAdmin);
			}
			break;
		}
	}

	/**
	 * Registers the security utils service using the given config admin.
	 */
	private void registerSecurityUtils(ConfigurationAdmin configurationAdmin){
		try {
			// If SecurityUtilsImpl cannot be built, the error is logged and
			// securityUtilsRegistration stays null, so stop skips it.
			SecurityUtilsImpl securityUtils = new SecurityUtilsImpl(this.securityAdminConfig);
			securityUtils.setConfigAdmin(configurationAdmin);
			this.securityUtilsRegistration = context.registerService(ISecurityUtils.class, securityUtils, null);
		} catch (SecurityUtilsException e) {
			_logger.error(_resource.getString("SecurityUtilsImpl.failed"), e);
		}
	}

	/**
	 * Builds an LDAP filter on objectClass, e.g.
	 * "(objectClass=org.osgi.service.cm.ConfigurationAdmin)".
	 */
	private String getServiceFilter(Class<?> clazz) {
		StringBuilder builder = new StringBuilder();
		builder.append('(');
		builder.append(Constants.OBJECTCLASS);
		builder.append('=');
		builder.append(clazz.getName());
		builder.append(')');
		return builder.toString();
	}
	
	/**
	 * if it is not configured to obfuscate passwords it simply returns,
	 * otherwise, it stores each set password obfuscated under its key plus ".encrypted" and clears the plain one.
	 * @throws IOException 
	 * 
	 */
	protected void obfuscatePasswords(String configPath) throws IOException {
	    //check if we don't need to handle any passwords
	    SecurityConfigAdminImpl secCfgImpl = new SecurityConfigAdminImpl(configPath);
	    if(false == Boolean.parseBoolean(secCfgImpl.getProperty("com.ge.dspmicro.securityadmin.passwords.encrypt"))) {
	        return;
	    }

	    String suffix = ".encrypted";
	    String[] passwdKeys = {
	            "com.ge.dspmicro.securityadmin.default.keystore.aliasPassword",
	            "com.ge.dspmicro.securityadmin.default.keystore.password",
	            "com.ge.dspmicro.securityadmin.sslcontext.client.keymanager.password",
	            "com.ge.dspmicro.securityadmin.sslcontext.client.keystore.password",
	            "com.ge.dspmicro.securityadmin.sslcontext.client.truststore.password",
	            "com.ge.dspmicro.securityadmin.encryption.alias.password",
	            "com.ge.dspmicro.securityadmin.encryption.keystore.password",
	            "com.ge.dspmicro.securityadmin.sslcontext.server.keymanager.password",
	            "com.ge.dspmicro.securityadmin.sslcontext.server.keystore.password",
	            "com.ge.dspmicro.securityadmin.sslcontext.server.truststore.password"
	    };
	    
	    Map<String,String> obfuscatedPws = new HashMap<String,String>();
	    for (String pwKey : passwdKeys) {
	        String pw = secCfgImpl.getProperty(pwKey);
	        if(null == pw || pw.isEmpty()) {
	            continue;
	        }
	        // For example, "...default.keystore.password" is stored under
	        // "...default.keystore.password.encrypted".
	        obfuscatedPws.put(pwKey + suffix, new String(SecurityAdminConfig.obfuscate(pw.toCharArray())));
	        // The plain key stays in the file with an empty value.
	        obfuscatedPws.put(pwKey, "");
	    }
        // All changes are written in one commit; with none, the file is not written.
        if (!obfuscatedPws.isEmpty()) {
            secCfgImpl.setProperties(obfuscatedPws);
        }
	}
}
