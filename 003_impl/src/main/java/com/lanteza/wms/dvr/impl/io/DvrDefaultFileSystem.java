/*
 * Maps a stream storage area onto a local directory. init joins a base path with a container name
 * to fix streamDir, and the other path-taking methods resolve their argument against either
 * streamDir or the base path, then hand the work to java.io.File for existence checks, creation,
 * listing, renaming, size and deletion. init must run before any other method, because those
 * methods read the streamDir and basePath fields it sets. Failures come back as false, null or
 * empty results rather than exceptions, with some logged as errors and extra tracing gated on
 * debugEnabled.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem {
    private static final Class<DvrDefaultFileSystem> logClass = com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem.class;
    /**
     * Gates every debug log line and the warning in delete; nothing in this class sets it to true.
     */
    private boolean debugEnabled = false;
    protected IApplicationInstance appInstance;
    protected String basePath;
    protected String streamContainer;
    /**
     * Root that per-file and per-container names resolve against; for basePath "/data" and
     * container "dvr" it is /data/dvr.
     */
    protected File streamDir;

    @Override
    public String getStreamContainer() {
        return streamContainer;
    }

    @Override
    public void init(IApplicationInstance appInstance, String basePath, String streamContainer) {
         this.appInstance = appInstance;
         this.basePath = basePath;
         this.streamContainer = streamContainer;
         // streamDir is derived once here, so later calls keep using this directory until init
         // runs again.
         this.streamDir = this.resolveInBasePath(streamContainer);
         if(debugEnabled)
            WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.insert("",151), FileChunk.split(199,""), streamDir.getAbsolutePath()));
    }

    @Override
    public boolean doesFileSystemExist() {
        boolean exists = streamDir.exists();
        if(debugEnabled)
            WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.insert("",23*45), FileChunk.split(144/40,""), Boolean.valueOf(exists)));
        return exists;
    }

    @Override
    public boolean createFileSystem() {

        if(debugEnabled)
            WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.insert("",63*29), FileChunk.split(111-8,""), streamDir.getAbsolutePath()));
        //make the directory if it doesn't exist
        if (!streamDir.exists()) {
            // mkdirs also creates missing parent directories; if it fails, an error is logged and
            // the method reports false.
            if (!streamDir.mkdirs()) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(90-71,""),streamDir.getAbsolutePath()));
                return false;
            }
            if(debugEnabled)
                WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.split(43*13,""), streamDir.getAbsolutePath()));
        }

        // The write check also runs when the directory already existed, so an existing read-only
        // directory yields false as well.
        if (!streamDir.canWrite()) {
            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.split(1034/219,""), streamDir.getAbsolutePath()));
            return false;
        }
        return true;
    }

    @Override
    public boolean deleteFileSystem() {
        // Removal of the whole stream directory is delegated to FileUtils, and its result is
        // returned unchanged.
        boolean deleted = FileUtils.deleteDirectory(streamDir);
        if(debugEnabled)
            WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.insert("",593/153),Base64.insert("",29*45),Boolean.valueOf(deleted)));
        return deleted;
    }

    @Override
    public boolean moveFileSystem(String newPath) {
        if(debugEnabled)
            WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.split(112+114,""),FileChunk.split(7-1,""),streamDir,newPath));
        // The target resolves against basePath, not streamDir, so newPath is a container name of
        // the same kind that init takes.
        File targetFile = this.resolveInBasePath(newPath);
        boolean renamed = streamDir.renameTo(targetFile);
        if(!renamed)
            WMSLoggerFactory.getLogger(logClass).error(FileChunk.split(4+65,"")+targetFile);
        return renamed;
    }


    @Override
    public boolean delete(String streamFileName) {
        boolean deleted = false;
        if(debugEnabled)
            WMSLoggerFactory.getLogger(logClass).debug(Base64.insert("",5*23)+streamFileName+"");
        // The name may already carry a container prefix built by joinContainerPath.
        File deleteFile = this.resolveInStreamDir(streamFileName);
        // A missing file leaves deleted false, so the result does not distinguish absence from a
        // failed delete.
        if(deleteFile.exists())
            deleted=deleteFile.delete();
        // All outcome logging sits inside the debug check, so a failed delete logs nothing when
        // debugging is off.
        if(debugEnabled) {
            if(!deleted)
                WMSLoggerFactory.getLogger(logClass).warn(FileChunk.split(-66-25,"")+deleteFile.getAbsolutePath()+Base64.insert("", 57 * 9));
            else
                WMSLoggerFactory.getLogger(logClass).debug(FileChunk.split(16+18,"")+deleteFile.getAbsolutePath());
        }
        return deleted;
    }

    @Override
    public boolean delete(String streamContainer, String streamFileName) {
        // Example: container "cam1" and file "a.ts" become "cam1", the separator and "a.ts",
        // resolved under streamDir.
        return delete(joinContainerPath(streamContainer, streamFileName));
    }

    @Override
    public String[] listContainerArtifacts(String streamContainer) {
        // File.list returns null when the path is not a readable directory, and that null is
        // passed straight back.
        return this.resolveInStreamDir(streamContainer).list();
    }

    @Override
    public String[] listContainers() {
        // listFiles gives null for a missing or unreadable streamDir, which ends in an empty
        // array; plain files are skipped.
        File[] dirs = this.streamDir.listFiles();
        List<String> dirNames = new ArrayList<>();
        if(dirs!=null) {
            for(int i=0; i<dirs.length; i++) {
                if(dirs[i].isDirectory())
                    dirNames.add(dirs[i].getName());
            }
        }
        return dirNames.toArray(new String[dirNames.size()]);
    }

    @Override
    public boolean createContainer(String streamContainer) {
        if(debugEnabled)
            WMSLoggerFactory.getLogger(logClass).debug(FileChunk.split(43 + 104,"")+streamContainer+"");
        File newDir = this.resolveInStreamDir(streamContainer);
        // An existing container counts as success without a writability check, unlike
        // createFileSystem.
        if (!newDir.exists()) {
            if (!newDir.mkdirs()) {
                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 37 + 105),newDir.getAbsolutePath()));
                return false;
            }
            if(debugEnabled)
                WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.split(53*59,""), newDir.getAbsolutePath()));
        }
        return true;
    }

    @Override
    public boolean rename(String oldPath, String newPath) {
        if(debugEnabled)
            WMSLoggerFactory.getLogger(logClass).debug(Base64.insert("",121-119)+oldPath+""+newPath+"");
        File oldFile = this.resolveInStreamDir(oldPath);
        // A missing source returns false before renameTo is tried; both paths resolve under
        // streamDir.
        if(! oldFile.exists())
            return false;
        return oldFile.renameTo(this.resolveInStreamDir(newPath));
    }

    @Override
    public boolean exists(String streamContainer) {
        boolean exists = this.resolveInStreamDir(streamContainer).exists();
        if(debugEnabled)
            WMSLoggerFactory.getLogger(logClass).debug(Base64.insert("",39+88)+streamContainer+Base64.insert("",63*35)+exists);
        return exists;
    }

    @Override
    public boolean exists(String streamContainer, String streamFileName) {
        return exists(this.joinContainerPath(streamContainer,streamFileName));
    }

    @Override
    public boolean doesStreamContainerExist(String streamContainer) {
        // This check resolves against basePath rather than streamDir, so it looks for a top-level
        // container beside the one given to init.
        return this.resolveInBasePath(streamContainer).exists();
    }

    @Override
    public String getAbsolutePath(String streamFileName) {
        return this.resolveInStreamDir(streamFileName).getAbsolutePath();
    }

    @Override
    public String getBasePath() {
        // Returns streamDir's path, which is the base path joined with the container, not basePath
        // alone.
        return streamDir.getAbsolutePath();
    }

    @Override
    public long getSize(String streamFile) {
        // File.length reports 0 for a file that does not exist.
        return this.resolveInStreamDir(streamFile).length();
    }

    private final File resolveInStreamDir(String filePath) {
        return new File(streamDir, filePath);
    }

    private final File resolveInBasePath(String filePath) {
        return new File(basePath, filePath);
    }
    /**
     * A null or empty container yields the file name alone, and a null file name yields the
     * container alone; for example (null, "x") gives "x" and ("c", null) gives "c".
     */
    private final String joinContainerPath(String streamContainer, String streamFileName) {
        if(streamContainer==null || "".equals(streamContainer)) {
            return streamFileName;
        }
        else if(streamFileName==null) {
            return streamContainer;
        }
        else {
            return streamContainer+ IDvrFileSystem.separator+streamFileName;
        }
    }

    @Override
    public String toString() {
        // Formats basePath, the container and the resolved directory path into one string.
        return String.format(Base64.insert("",-58 - -47),basePath,streamContainer,streamDir.getAbsolutePath());
    }
}
