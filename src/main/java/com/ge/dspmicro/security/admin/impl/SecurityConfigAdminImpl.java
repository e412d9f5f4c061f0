package com.ge.dspmicro.security.admin.impl;

import com.ge.dspmicro.security.admin.api.ISecurityConfigAdmin;
import com.ge.dspmicro.security.admin.api.SecurityAdminResources;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the properties of the security admin config file.
 *
 */
public class SecurityConfigAdminImpl implements ISecurityConfigAdmin {

    /**
     * Instance variables
     */
    private Properties properties;
    private String configPath;
    
    private static Logger _logger = LoggerFactory.getLogger(SecurityConfigAdminImpl.class);
    private static final SecurityAdminResources _resources = SecurityAdminResources.getInstance();

    /**
     * Creates a new config admin to handle configs in the file
     * @param configPath - the path to the security admin config file
     * @throws IOException
     */
    public SecurityConfigAdminImpl(String configPath) throws IOException{
        this.configPath = configPath;
        this.properties = this.loadSecurityProperties(this.configPath);
        
    }

    /**
     * This also resets configPath, so later writes go to the file that was last loaded.
     */
    private Properties loadSecurityProperties(String path) throws FileNotFoundException, IOException{
        //setup config loading
        this.configPath = path;
        try(FileInputStream cfgis = new FileInputStream(this.configPath)){
            return loadSecurityProperties(cfgis);    
        }
    }

    private Properties loadSecurityProperties(InputStream cfgis) throws FileNotFoundException, IOException{
        
        Properties securityProps = new Properties();
        // read in the platform charset, as writeFile writes
        securityProps.load(new InputStreamReader(cfgis));
        return securityProps;
    }
    
    @Override
    public String getProperty(String property) {
        return this.properties.getProperty(property);
    }

    @Override
    public void setProperty(String key, String value) throws IOException {
        // The in-memory value changes before the write, and it stays changed even if the write
        // fails.
        this.properties.setProperty(key, value);
        commit();
    }

    @Override
    public void setProperties(Map<String, String> props) throws IOException {
        this.properties.putAll(props);
        commit();
    }

    private void commit() throws IOException {
        this.writeFile();
        // re-read the written file; the loaded properties are not kept
        loadSecurityProperties(this.configPath);
    }
    
    private void writeFile() throws IOException {

      //copy the properties into a map
        // This is a snapshot of the properties, with each backslash escaped again as load expects.
        // Matched keys are removed from it, so whatever remains afterwards is a key not yet in the file.
        Map<String, String> itemsToAdd = new HashMap<String,String>(this.properties.size()) ;
        for(Object key : this.properties.keySet()){
            itemsToAdd.put((String)key, ((String)this.properties.get(key)).replace("\\", "\\\\"));
        }
        
        // the security admin config file
        File securityAdminFile = new File(this.configPath);
        
        try (FileInputStream fis = new FileInputStream(securityAdminFile);
             BufferedReader bfr = new BufferedReader(new InputStreamReader(fis));) {
                 List<String> fileLineList = new ArrayList<String>();
                 String line = null;
                 while( (line = bfr.readLine()) != null){
                     // Comment lines and blank lines are copied through unchanged.
                     if(! line.startsWith("#") && ! line.isEmpty()){
                         // The key is the text before the first '=', trimmed. For example,
                         // "a = b=c" gives "a", and a line without '=' gives the whole line.
                         String propKey = line.split("=")[0].trim();
                         if(itemsToAdd.containsKey(propKey)) {
                             // Removing the key means only its first occurrence is rewritten;
                             // later lines with the same key are copied unchanged.
                             line = propKey + '=' + itemsToAdd.remove(propKey);
                         }
                     }
                     fileLineList.add(line);
                 }
                 
                 // if any new ones were added, write those too
                 if(!itemsToAdd.isEmpty()){
                     // New keys are appended in HashMap order, which is unspecified.
                     for( String key : itemsToAdd.keySet()){
                         fileLineList.add(key + '=' + itemsToAdd.get(key));
                     }
                 }
                  
                 // The whole file is read into memory before this stream opens, because opening it
                 // truncates the file.
                 try(
                     FileOutputStream fos = new FileOutputStream(securityAdminFile);
                     BufferedWriter bfw = new BufferedWriter(new OutputStreamWriter(fos));
                 ) {
                     for(String fileline : fileLineList){
                         bfw.write(fileline);
                         bfw.newLine();
                     }
                     bfw.flush();
                     fos.flush();
                     // The sync forces the data to the storage device before the method returns.
                     fos.getFD().sync();
                 }
                  
         } catch (IOException e) {
             // The error is logged and thrown, so the caller knows the change was not saved.
             _logger.error(_resources.getString("SecurityConfigAdminImpl.security_configs_modify_error"), e);
             throw e;
         }
    }

}
