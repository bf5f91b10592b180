/*
 * Keeps configurations in a ConfigurationAdmin in step with .properties files in an ordered list
 * of folders. process0 passes one PID-to-data map through three steps. checkUpdatedFiles marks new
 * or newer files; loadConfigurationData parses every file of a marked PID or marks it for
 * deletion; applyConfigurationData creates, updates or deletes configurations. Two shared maps,
 * file path to FileInfo and PID to applied time, are read from the database at construction and
 * written back after a pass when flagged dirty. process reaches process0 through PrivilegedRunner,
 * which calls dispatchPrivileged.
 */
package com.zalnoren.mbs.impl.services.cm.loader;

import com.zalnoren.mbs.services.cm.ExtConfigurationAdmin;
import com.zalnoren.mbs.services.cm.GlobalConfigProperties;
import com.zalnoren.mbs.services.cm.TypeUtils;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.substitutor.SubstitutorFactory;
import com.zalnoren.mbs.services.substitutor.VariableSubstitutor;
import com.zalnoren.util.benchmark.BenchmarkUtil;
import com.zalnoren.util.io.ExternalizableMap;
import com.zalnoren.util.meta.TypedValue;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ConfigLoader implements PrivilegedDispatcher {

    /**
     * Syntax version 2.0 or later enables typed keys in load; 3.0 or later also keeps the bundle
     * header.
     */
    private static final Version VERSION_20 = TypedValue.getVersion("2.0");
    private static final Version VERSION_30 = TypedValue.getVersion("3.0");
    
    private static final Logger logger = LoggerFactory.getLogger(ConfigLoader.class);
    private static final String FILE_EXT = ".properties";

    private final BenchmarkUtil benchmark;
    private final DB db;
    private final ConfigurationAdmin cm;
    private final SubstitutorFactory substitutorFactory;
    private final List<File> folders;
    private final boolean ignoreInvalidProperties;

    /**
     * Absolute file path to its FileInfo; once a file is cached, its PID is reused and never
     * resolved again.
     */
    final Map<String,FileInfo> fileCache;
    /**
     * PID to the file time recorded when it was last applied; a missing entry makes needsUpdate
     * true.
     */
    final Map<String,Long> pidCache;
    /**
     * Dirty flag for both maps; saveCache writes only when it is set.
     */
    boolean saveCache;
    
    private ConfigurationBinder configBinder;
    
    public ConfigLoader(DB db,ConfigurationAdmin cm, SubstitutorFactory substitutorFactory, List<File> folders, BenchmarkUtil benchmark, boolean ignoreInvalidProperties){
        this.db=db;
        this.cm=cm;
        this.substitutorFactory = substitutorFactory;
        this.folders=folders;
        this.benchmark=benchmark;
        this.ignoreInvalidProperties = ignoreInvalidProperties;
        
        // Only fileCache gets this class's loader; it holds FileInfo values, while pidCache holds
        // only Long values.
        ExternalizableMap _cache=new ExternalizableMap();
        _cache.setClassLoader(getClass().getClassLoader());
        fileCache=_cache;
        pidCache=new ExternalizableMap();
        // Runs before the first process call, so persisted mappings decide which files count as
        // changed.
        loadCache();
    }
    
    /**
     * A non-null context creates a new binder; null disposes the current binder but leaves the
     * field set.
     */
    void setBundleContext(BundleContext context) {
        if(context != null) {
            configBinder = new ConfigurationBinder(context);
        } else if(configBinder != null) {
            configBinder.dispose();
        }
    }

    /**
     * Any exception is dropped here; process0 logs its own errors.
     */
    void process(){
        try{
            PrivilegedRunner.doPrivileged(null,this,-1,null);
        }catch(Exception e){
        }
    }

    void process0(){
        logger.info(Messages.PROCESSING_FOLDERS,folders);

        benchmark.begin("process");
        try{
            // A key mapped to null means delete, until loadConfigurationData replaces it with
            // parsed data or removes it.
            Map<String,ConfigurationData> modifiedPids=new HashMap<String,ConfigurationData>();
            checkUpdatedFiles(modifiedPids);
            loadConfigurationData(modifiedPids);
            applyConfigurationData(modifiedPids);
        }catch(Exception e){
            logger.error(Messages.ERR_PROCESSING_FOLDER,e);
        }finally{
            benchmark.end("process");
            // Runs in finally, so new file mappings are persisted even when a step throws.
            saveCache();
        }
    }

    /**
     * A cached path is returned as is. For a plain file, the PID is the name without .properties,
     * e.g. org.a.b.properties gives org.a.b. Under a factory folder, a file with the same name in
     * a same-named factory folder of another profile reuses that PID. Otherwise a new factory
     * configuration is created and its PID kept; the extended admin names it from
     * nfo.getFileName() when no configuration with that PID exists yet.
     */
    private final FileInfo getFileInfo(File file,String fpid) throws IOException{
        String path=file.getAbsolutePath();
        String name=file.getName();
        FileInfo nfo=fileCache.get(path);
        if(nfo==null){
            nfo=new FileInfo();
            nfo.path=file;
            nfo.fpid=fpid;
            nfo.pid=name.substring(0,name.length()-FILE_EXT.length());
            if(fpid!=null){
                nfo.pid=findPid(name,fpid);
                if(null==nfo.pid){
                    Configuration configuration = null;
                    if (cm instanceof ExtConfigurationAdmin) {
                        ExtConfigurationAdmin ext = (ExtConfigurationAdmin) cm;

                        String fileName = nfo.getFileName();
                        if(ext.findConfiguration(fileName) != null) {
                            logger.warn(NLS.fmt(Messages.CONFIGURATION_ALREADY_EXISTS, fileName));

                            configuration = ext.createFactoryConfiguration(fpid, null);
                        } else {
                            configuration = ext.createFactoryConfigurationWithPid(fpid, fileName, null);
                        }
                    } else {
                        configuration = cm.createFactoryConfiguration(fpid, null);
                    }

                    nfo.pid = configuration.getPid();
                }
            }
            // Every newly resolved file marks the cache dirty, even if needsUpdate then finds
            // nothing to do.
            fileCache.put(path,nfo);
            saveCache=true;
        }
        return(nfo);
    }

    /**
     * Linear scan over cached entries; returns the first match, or null when none matches.
     */
    private final String findPid(String fileName,String fpid){
        for(FileInfo nfo:fileCache.values()){
            if(fpid.equals(nfo.fpid) && nfo.path.getName().equals(fileName)){
                logger.debug(Messages.FOUND_MAPPING,fpid,fileName,nfo.pid);
                return nfo.pid;
            }
        }

        return null;
    }

    /**
     * Only a strictly newer file counts: stored 1000 and file 1500 means reload, while equal times
     * do not. A missing file reports 0, so it never looks newer.
     */
    private final boolean needsUpdate(FileInfo nfo){
        Long lastMod=pidCache.get(nfo.pid);
        return lastMod==null || lastMod < nfo.path.lastModified();
    }

    /**
     * Each PID is handled in its own try block, so one failure is logged and the remaining PIDs
     * continue.
     */
    private final void applyConfigurationData(Map<String,ConfigurationData> modifiedPids){
        try{
            benchmark.begin("applyConfigurationData");
            Iterator<Map.Entry<String,ConfigurationData>> iterator=modifiedPids.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<String,ConfigurationData> entry=iterator.next();
                String pid=entry.getKey();
                ConfigurationData data=entry.getValue();
                Dictionary properties=data!=null?data.properties:null;
                boolean owned=false;
                try{
                    // Null data means every file of the PID is gone, so the configuration is
                    // deleted and its time forgotten.
                    if(data==null){
                        cm.getConfiguration(pid,null).delete();
                        pidCache.remove(pid);
                    }else{
                        String bindTo = configBinder != null ? configBinder.getLocation(data.bundle) : null;

                        GlobalConfigProperties.getInstance().updateProperties(pid, properties);
                        if(substitutorFactory == null) {
                            logger.warn(Messages.SUBSTITUTOR_NOT_AVAILABLE);
                        }

                        Configuration configuration=null;
                        boolean needsUpdate = true;

                        if (cm instanceof ExtConfigurationAdmin) {
                            ExtConfigurationAdmin ext = (ExtConfigurationAdmin) cm;

                            // A PID with no recorded time is created and filled in one call, whose
                            // boolean result is kept as owned; no separate update follows for it.
                            if(!pidCache.containsKey(pid)) {
                                owned = ext.createAndInitializeConfiguration(pid, bindTo, properties);

                                needsUpdate = false;
                            } else {
                                owned = true;
                            }

                            configuration=ext.findConfiguration(pid);

                            if(configuration == null) {
                                logger.error(NLS.fmt(Messages.CONFIGURATION_MISSING, pid));
                                continue;
                            }
                        } else {
                            // getConfiguration returns an existing configuration or creates one,
                            // and the result is always treated as owned.
                            configuration=cm.getConfiguration(pid,bindTo);

                            owned = true;
                        }

                        // The binder binds only when the file names a bundle but no location could
                        // be resolved for it.
                        if(configBinder != null && bindTo == null && data.bundle != null) {
                            configBinder.setConfiguration(data.bundle, configuration);
                        }

                        String fpid=configuration.getFactoryPid();
                        // Factory configurations are always updated, even right after creation,
                        // and their factory PID also gets the global properties. getFileInfo
                        // created them, so they are owned and their time is recorded.
                        if(fpid!=null) {
                            GlobalConfigProperties.getInstance().updateProperties(fpid, properties);

                            needsUpdate  = true;
                            owned = true;
                        }

                        // Without ownership no time is recorded, so the next pass sees the PID as
                        // new and tries again.
                        if(owned) {
                            // The recorded time is the newest file time for this PID, which is
                            // what needsUpdate later compares against.
                            pidCache.put(pid,getSaveTime(pid));
                        }

                        if(needsUpdate) {
                            configuration.update(properties);
                        }
                    }
                    saveCache=true;
                }catch(Exception e){
                    // SLF4J logs the exception at the end of the array as the throwable, not as a
                    // placeholder value.
                    logger.error(Messages.ERR_APPLY_PID, new Object[]{pid, properties, e});
                }
            }
        }finally{
            benchmark.end("applyConfigurationData");
        }
    }

    private final void loadConfigurationData(Map<String,ConfigurationData> modifiedPids){
        benchmark.begin("loadConfigurationData");
        try{
            // Works on a copy, so each folder can remove the entries it claims while fileCache
            // itself loses the files that are gone. Folders are visited in list order, common
            // first, so a PID found in several folders is merged, with later folders overriding
            // keys.
            Map<String,FileInfo> cache=new HashMap<String,FileInfo>(fileCache);
            for(File folder:folders){
                loadConfigurationData(modifiedPids,cache,folder.getAbsolutePath());
            }
        }finally{
            benchmark.end("loadConfigurationData");
        }
    }

    private final void loadConfigurationData(Map<String,ConfigurationData> modifiedPids,Map<String,FileInfo> cache,String _folder){
        Iterator<Map.Entry<String,FileInfo>> iterator=cache.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String,FileInfo> entry=iterator.next();
            FileInfo nfo=entry.getValue();
            // A prefix match on absolute paths decides which folder an entry belongs to; entries
            // under no current folder are never visited.
            if(!nfo.path.getAbsolutePath().startsWith(_folder)){
                continue;
            }

            iterator.remove();
            if(!nfo.path.exists()){
                // A PID that already has data from another folder keeps it; only a PID with
                // nothing else is deleted.
                if(!modifiedPids.containsKey(nfo.pid)){
                    modifiedPids.put(nfo.pid,null);
                }
                fileCache.remove(entry.getKey());
                saveCache=true;

                logger.debug(Messages.PID_FOR_DELETION, nfo.pid, nfo.fpid);
            }else if(modifiedPids.containsKey(nfo.pid)){
                ConfigurationData data = load(nfo, modifiedPids.get(nfo.pid),ignoreInvalidProperties);

                // remove invalid configuration
                if(data==null || data.properties==null) {
                    // A file that fails to parse drops the whole PID from this pass, including
                    // data merged from earlier folders, so nothing is applied or deleted for it.
                    modifiedPids.remove(nfo.pid);
                } else {
                    modifiedPids.put(nfo.pid,data);
                }
            }
        }
    }

    /**
     * Only one level of subfolders is read: top-level .properties files are plain PIDs, and each
     * subfolder name is a factory PID. A missing folder is skipped, and an IOException for one
     * entry is logged without stopping the scan.
     */
    private final void checkUpdatedFiles(Map<String,ConfigurationData> modifiedPids){
        benchmark.begin("checkUpdatedFiles");
        try{
            for(File profile:folders){
                if(!profile.exists()){
                    continue;
                }
                File[] files=profile.listFiles();
                for(int i=0;files!=null && i<files.length;i++){
                    File file=files[i];
                    try{
                        if(file.isFile() && file.getName().endsWith(FILE_EXT)){
                            // getFileInfo registers the file in fileCache here, which is what lets
                            // loadConfigurationData find it afterwards.
                            FileInfo nfo=getFileInfo(file,null);
                            if (needsUpdate(nfo))
                            {               
                                modifiedPids.put(nfo.pid,null);
                            }
                        }else if(file.isDirectory()){
                            String fpid=file.getName();
                            File[] subs=file.listFiles();
                            if(subs!=null){
                                // Sorting makes new factory configurations get created in
                                // file-name order.
                                Arrays.sort(subs);
                                for(int j=0;j<subs.length;j++){
                                    File sub=subs[j];
                                    if(sub.isFile() && sub.getName().endsWith(FILE_EXT)){
                                        FileInfo nfo=getFileInfo(sub,fpid);
                                        if (needsUpdate(nfo))
                                        {                                                
                                            modifiedPids.put(nfo.pid,null);
                                        }
                                    }
                                }
                            }
                        }
                    }catch(IOException e){
                        logger.error(Messages.ERR_PROCESSING_FILE,file,e);
                    }
                }
            }
        }finally{
            benchmark.end("checkUpdatedFiles");
        }
    }

    /**
     * Parses one file into data, reusing data from an earlier folder of the same PID so that its
     * keys are overwritten; returns null on any error.
     */
    private final ConfigurationData load(FileInfo nfo, ConfigurationData data,boolean ignoreInvalidProperties){
        if(data==null){
            data=new ConfigurationData(null,new Properties());
        }

        Map<String,String> raw=new HashMap<String,String>();
        String line=null;        
        boolean supportTypes = false;
        boolean supportBinding = false;
        
        boolean isVersionDefined = false;

        FileInputStream is=null;
        BufferedReader reader=null;
        try{
            is=new FileInputStream(nfo.path);
            reader=new BufferedReader(new InputStreamReader(is));

            while((line=reader.readLine())!=null){
                if(line.length()==0){
                    continue;
                }

                if(line.charAt(0)=='#'){
                    line = line.substring(1).trim();

                    // Header comments count only before any property exists, so in a file merged
                    // onto earlier data, its version and bundle lines are ignored.
                    if(data.properties.size()==0){
                        // Example: "# version = 3.0" becomes "version = 3.0", then "= 3.0", giving
                        // version 3.0, which enables both types and binding.
                        if(line.startsWith("version") && line.length() > 8) {
                            line = line.substring(7).trim();

                            if(line.length() > 0 && line.charAt(0) == '='){
                                // configuration file can not contain two version definitions
                                if(isVersionDefined) {
                                    // This throw is caught below, so the whole file is rejected
                                    // with null.
                                    throw new IllegalArgumentException("Config syntax version is defined twice");
                                }

                                Version currentVersion = TypedValue.getVersion(line.substring(1).trim());

                                supportTypes = (currentVersion.compareTo(VERSION_20) >= 0);
                                supportBinding = (currentVersion.compareTo(VERSION_30) >= 0);

                                isVersionDefined = true;
                            }

                        } else if(line.startsWith("bundle") && line.length() > 7) {
                            // Same handling for "# bundle = name"; the name is later passed to the
                            // binder.
                            line = line.substring(6).trim();

                            if(line.length() > 0 && line.charAt(0) == '='){
                                data.bundle = line.substring(1).trim();
                            }
                        }
                    }
                    continue;
                }

                // Split at the first '=' only, so values may contain '='. The key is trimmed but
                // the value keeps its spaces, and a repeated key keeps its last value.
                int ind=line.indexOf('=');
                if(ind==-1){
                    continue;
                }
                String keyExt=line.substring(0,ind).trim();
                String valueExt=line.substring(ind+1);
                raw.put(keyExt,valueExt);
            }

            /** Drop bundle config bindings if the config syntax version does not support them
             * 
             */
            if(!supportBinding) {
                // Logged for every file without a 3.0 header; the bundle is cleared too, including
                // one set by an earlier merged file.
                logger.warn(Messages.CONFIGURATION_BINDING_NOT_SUPPORTED);

                data.bundle = null;
            }
            
            // Substitution runs on raw strings before typing, so variables can feed typed values.
            processPropertiesSubstituteVariables(raw);
            for(Map.Entry<String,String> entry:raw.entrySet()){
                String keyExt=entry.getKey();
                String valueExt=entry.getValue();
                
                if (supportTypes) {
                    /** section - build types dictionary */

                    StringTokenizer st=new StringTokenizer(keyExt,":",false);
                    // For key port:X, the key is port and X names the type; tokens after a second
                    // colon are ignored. An empty key throws NoSuchElementException, which rejects
                    // the whole file.
                    String key=st.nextToken();
                    if(st.hasMoreTokens()){
                        try {
                            data.properties.put(key,TypeUtils.getObject(st.nextToken(),valueExt));
                        } catch(RuntimeException e) {
                            // Without the ignore flag, one bad typed value rejects the whole file.
                            if(ignoreInvalidProperties) {
                                logger.error(Messages.INVALID_PROPERTY_FORMAT, e.getMessage());
                            } else {
                                throw e;
                            }
                        }
                    }else{
                        data.properties.put(key,valueExt);
                    }
                    /** end section - build types dictionary */
                } else {
                    /** section - build string dictionary */

                    data.properties.put(keyExt,valueExt);
                }
                /** end section - build string dictionary */
            }
        }catch(Exception e){
            logger.error(Messages.ERR_LOADING_FILE,nfo.path,e);
            return null;
        }finally{
            try{
                // Closing the reader also closes the stream; the stream is closed directly only if
                // the reader was never built.
                if(reader!=null){
                    reader.close();
                }else if(is!=null){
                    is.close();
                }

            }catch(IOException e){
            }
        }
        return data;
    }

    /**
     * Order matters: environment variables, then system properties, then references to other
     * entries of the same map, which by then already hold the earlier results.
     */
    private void processPropertiesSubstituteVariables(Map<String, String> properties) {
        if(substitutorFactory != null) {
            substitute(properties,substitutorFactory.environmentVariableSubstitutor().setEnableSubstitutionInVariables(true));
            substitute(properties,substitutorFactory.systemPropertySubstitutor().setEnableSubstitutionInVariables(true));

            substitute(properties,substitutorFactory.substitutor(properties).setEnableSubstitutionInVariables(true));
        }
    }

    /**
     * Values are replaced in place; a value that fails to substitute is removed through the
     * iterator, which keeps the iteration valid.
     */
    private void substitute(Map<String, String> properties, VariableSubstitutor substitutor) {
        Iterator<Map.Entry<String,String>> it=properties.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, String> entry=it.next();
            String value=entry.getValue();
            try{
                entry.setValue(substitutor.substitute(value));
            }catch(Exception e){
                logger.error(NLS.fmt(Messages.ERR_PERFORMING_SUBSTITUTION, entry.getKey(), value), e);

                // remove properties with unresolved variables
                it.remove();
            }
        }
    }

    /**
     * Single-element key paths in the database for the two maps.
     */
    private static String[] FILE_CACHE_PATH={"fileCache"};
    private static String[] PID_CACHE_PATH={"pidCache"};

    /**
     * The flag is cleared in finally even when writing fails, so a failed save is retried only
     * after something marks the maps dirty again.
     */
    private final void saveCache(){
        if(!saveCache){
            return;
        }
        benchmark.begin("saveCache");
        try{
            db.setValue(FILE_CACHE_PATH,fileCache,DB.TYPE_EXTERNALIZABLE);
            db.setValue(PID_CACHE_PATH,pidCache,DB.TYPE_EXTERNALIZABLE);
        }catch(Exception e){
            logger.error(Messages.ERR_CACHE_SAVE,e);
        }finally{
            benchmark.end("saveCache");
            saveCache=false;
        }
    }

    private final void loadCache(){
        benchmark.begin("loadCache");
        // Cleared first, so a failed read leaves empty maps, making every file look new and every
        // PID be applied again.
        fileCache.clear();
        pidCache.clear();
        try{
            if(db.isPresent(FILE_CACHE_PATH)){
                db.getValue(FILE_CACHE_PATH,(ExternalizableMap)fileCache);
            }
            if(db.isPresent(PID_CACHE_PATH)){
                db.getValue(PID_CACHE_PATH,(ExternalizableMap)pidCache);
            }
        }catch(Throwable e){
            logger.warn(Messages.ERR_CACHE_LOAD,e);
        }finally{
            benchmark.end("loadCache");
        }
    }

    // get the last modified time of all FileInfo objects in the fileCache
    // for corresponding data pid
    private long getSaveTime(String pid) {
        // represents the last modified time
        long lMod = -1;

        // Example: cached files of one PID modified at 1000 and 1500 give 1500.
        for (Iterator<FileInfo> it = fileCache.values().iterator(); it.hasNext();) {
            FileInfo nfo = it.next();

            if(nfo.pid.equals(pid)) {
                if(nfo.path.lastModified() > lMod) {
                    lMod = nfo.path.lastModified();
                }
            }
        }

        // No cached file for the PID leaves -1, which is replaced by the current time.
        return lMod==-1?System.currentTimeMillis():lMod;
    }

    /**
     * All arguments are ignored; it only runs process0.
     */
    public Object dispatchPrivileged(int type, Object first,Object second,Object third,Object fourth) throws Exception{
        process0();
        return null;
    }

}
