package com.qualabex.hadoop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.security.auth.login.LoginException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathExistsException;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Interface for working with an HDFS file system. This provides a wrapper
 * around the DFS Hadoop classes that runs each operation as the configured
 * Hadoop user.
 * 
 */
public class DFHDFS {
	/**
	 * The bundle name is the package name plus ".Resources", e.g. "com.qualabex.hadoop.Resources".
	 * The message keys used below must exist in it.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle(DFHDFS.class.getName().substring(0, DFHDFS.class.getName().lastIndexOf('.')) + ".Resources");
	private static final Logger logger = Logger.getLogger(DFHDFS.class);	
	
	/**
	 * Flag to control whether to set up the Hadoop environment
	 */
	private final boolean hdfsConfigure = Boolean.parseBoolean(System.getProperty("sas.hdfs.configure", "TRUE"));

	/**
	 * Flag used when reading the file system content. An array of object is
	 * returned when listing a directory. That returned array may have
	 * directories and files, so a way to uniquely identify the type is needed.
	 */
	public static String IDENTIFIER_DIRECTORY = "DIR";
	/**
	 * Flag used when reading the file system content. An array of object is
	 * returned when listing a directory. That returned array may have
	 * directories and files, so a way to uniquely identify the type is needed.
	 */
	public static String IDENTIFIER_FILE = "FILE";

	/**
	 * Various types of permissions
	 */
	public static int NONE = 0;
	/**
	 * The mode values are single bits so they can be OR-ed together, e.g. READ | EXECUTE = 5 and
	 * all three = 7.
	 */
	public static int EXECUTE = 1;
	public static int WRITE = 2;
	public static int READ = 4;

	/**
	 * For running the file system operations as the given user
	 */
	private final DFConfiguration conf;

	/**
	 * Constructor.
	 * 
	 * @param conf
	 *            configuration providing the file systems and Hadoop user
	 */
	public DFHDFS(DFConfiguration conf) {
		this.conf = conf;
	}
	
	/**
	 * Delete the file/directory from the storage subsystem.
	 * 
	 * @param filename
	 *            name of the file to delete
	 * @throws IOException
	 * @throws InterruptedException 
	 * @throws LoginException 
	 * @throws IllegalArgumentException
	 * @throws PrivilegedActionException 
	 */
	public boolean delete(String filename) throws IOException, InterruptedException, LoginException, IllegalArgumentException, PrivilegedActionException {
		return deletePath(new Path(filename));
	}

	
	/**
	 * Delete the file/directory from the storage subsystem.
	 * 
	 * @param path
	 *            path of the file to delete
	 * @throws IOException
	 * @throws InterruptedException 
	 * @throws IllegalArgumentException
	 * @throws LoginException 
	 */
	protected boolean deletePath(Path path) throws IOException, InterruptedException, LoginException, PrivilegedActionException {
		logger.debug("deletePath " + path.toString());
		
		// The environment is set up before getHadoopUser is asked for the user, on every call.
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		
		return conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Boolean>() {
			public Boolean run() throws IOException {
		   		// The second argument is true, so a directory is deleted together with its
		   		// contents.
		   		return conf.getFileSystem(path).delete(path, true);
			}
		});
	}

	/**
	 * Get the working directory
	 * 
	 * @return current working directory
	 * @throws PrivilegedActionException 
	 */
	public String getWorkingDirectory() throws IOException, InterruptedException, LoginException, PrivilegedActionException {
		logger.debug("getWorkingDirectory");
		
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		
		return conf.getHadoopUser().doAs(new PrivilegedExceptionAction<String>() {
			public String run() throws IOException {
				return conf.getDefaultFileSystem().getWorkingDirectory().toString();
			}
		});
	}

	/**
	 * Get a list of files in the specified directory.
	 * 
	 * @param directory
	 *            path to get the directory content look up for
	 * @return list of files and directories
	 * @throws IOException
	 * @throws InterruptedException 
	 * @throws IllegalArgumentException
	 * @throws PrivilegedActionException 
	 * @throws PrivilegedActionException 
	 */
	public Object[] listDirectoryFiles(final String directory)
			throws IOException, InterruptedException, LoginException, PrivilegedActionException {
		logger.debug("listDirectoryFiles, directory= " + directory);
		
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		
		List<Object[]> files = conf.getHadoopUser().doAs(new PrivilegedExceptionAction<List<Object[]>>() {
			public List<Object[]> run() throws IOException {
				Path path = new Path(directory);
				FileSystem fs = conf.getFileSystem(path);
				
				FileStatus dirStatus = fs.getFileStatus(path);
		
				// if the requested object is not a directory, then
				// return and empty list
				if (!dirStatus.isDirectory()) {
					// A non-directory yields null here, which is turned into an empty array below.
					// A missing path throws from getFileStatus instead.
					return null;
				}
		
				List<Object[]> files = new ArrayList<Object[]>();
		
				FileStatus[] contents = fs.listStatus(path);
				for (int i = 0; i < contents.length; i++) {
					FileStatus status = contents[i];
					files.add(convertHDFSFileStatus(status));
				}
				return files;
			}
		});
		
		// An empty array is returned for both a file path and an empty directory.
		return (files != null) ? files.toArray(new Object[files.size()]) : new Object[0];
	}

	/**
	 * Get the stats for a file
	 * 
	 * @param filePath
	 *            to use for finding the stats
	 * @return an array containing the stats
	 * @throws IOException
	 * @throws InterruptedException 
	 * @throws IllegalArgumentException
	 * @throws LoginException 
	 * @throws PrivilegedActionException 
	 */
	public Object[] getFileStat(final String filePath) throws IOException,
			InterruptedException, LoginException, PrivilegedActionException {
		logger.debug("getFileStat, filePath= " + filePath);
		
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		
		return conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Object[]>() {
			public Object[] run() throws IOException {
				Path path = new Path(filePath);
				FileSystem fs = conf.getFileSystem(path);
				FileStatus status = fs.getFileStatus(path);
				return convertHDFSFileStatus(status);
			}
		});
	}

	/**
	 * Populate the file info into the returned object array.
	 * 
	 * @param status
	 *            contains the file info
	 * @return a Java List of the mapped file info
	 */
	private Object[] convertHDFSFileStatus(FileStatus status) {
		List<Object> fileInfo = new ArrayList<Object>();

		// The returned array always has this order: name, name length, length in bytes,
		// modification time as a double, DIR/FILE marker, mode bits. Callers index it by position.
		fileInfo.add(status.getPath().getName());
		fileInfo.add(status.getPath().getName().length());
		fileInfo.add(status.getLen());
		// Hadoop reports the time in milliseconds since the epoch. A double holds whole numbers
		// exactly up to 2^53, so the value converts without loss.
		fileInfo.add((double) status.getModificationTime());
		fileInfo.add(status.isDirectory() ? IDENTIFIER_DIRECTORY : IDENTIFIER_FILE);

		// An access counts if any of user, group or other grants it. For permission 604 (rw- ---
		// r--) the mode is READ | WRITE = 6. This is the union of the classes, not the caller's
		// own effective access.
		int read = hasPermission(status.getPermission(), FsAction.READ) ? READ : NONE;
		int write = hasPermission(status.getPermission(), FsAction.WRITE) ? WRITE : NONE;
		int execute = hasPermission(status.getPermission(), FsAction.EXECUTE) ? EXECUTE : NONE;
		// Insert the "mode" of the file ==
		// "Mode of file with 4 meaning Read, 2 meaning Write, and 1 meaning Execute"
		fileInfo.add(read | write | execute);

		return fileInfo.toArray(new Object[fileInfo.size()]);
	}

	/**
	 * Check whether the user, group or other permission of the file grants
	 * the requested access.
	 * 
	 * @param permission
	 *            for the file
	 * @param accessRequired
	 *            that is requested for the access
	 */
	private boolean hasPermission(FsPermission permission, FsAction accessRequired) {
		return permission.getGroupAction().implies(accessRequired) ||
				   permission.getUserAction().implies(accessRequired) || 
				   permission.getOtherAction().implies(accessRequired);
	}

	/**
	 * Disconnect from HDFS.
	 * @throws PrivilegedActionException 
	 * @throws LoginException 
	 * @throws InterruptedException 
	 * @throws IOException 
	 */
	public void close() throws IOException, InterruptedException, LoginException, PrivilegedActionException {
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Object>() {
			public Object run() throws IOException {
				// Closing runs as the Hadoop user as well, so the same user context that opened
				// the file systems releases them.
				conf.closeAllFileSystems();
				return null;
			}
		});
	}

	/**
	 * Create a file. An existing file is not overwritten.
	 * 
	 * @param fileName
	 *            to create
	 * @param bufferSize
	 *            for IO
	 * @return a reference to the file written to
	 * @throws IOException
	 * @throws InterruptedException 
	 * @throws IllegalArgumentException
	 * @throws LoginException 
	 * @throws PrivilegedActionException 
	 */
	public OutputStream createFile(final String fileName, final int bufferSize) throws IOException, InterruptedException, LoginException, PrivilegedActionException {
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		
		return conf.getHadoopUser().doAs(new PrivilegedExceptionAction<OutputStream>() {
			public OutputStream run() throws IOException {
				logger.debug("createFile, fileName= " + fileName);
				
				// Create an writer for HDFS
				Path path = new Path(fileName);
				// Overwrite is false, so create fails if the file already exists. The caller owns
				// and must close the returned stream.
				return conf.getFileSystem(path).create(path, false, bufferSize);
			}
		});
	}
	
	/**
	 * Write the content of a stream to a new file. The input stream is
	 * closed when done.
	 * 
	 * @param in
	 *            stream to read the content from
	 * @param destination
	 *            file to create
	 * @param bufferSize
	 *            for IO
	 * @throws IOException
	 * @throws InterruptedException 
	 * @throws IllegalArgumentException
	 * @throws LoginException 
	 * @throws PrivilegedActionException 
	 */
	public void writeFile(final InputStream in, final String destination, final int bufferSize) throws IOException, InterruptedException, LoginException, PrivilegedActionException {
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		
		conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Object>() {
			public Object run() throws IOException {
				logger.debug("writeFile, destination= " + destination);
				
				// Create an writer for HDFS
				Path path = new Path(destination);
				OutputStream out;
				try {
					out = conf.getFileSystem(path).create(path, false, bufferSize);
				} catch (IOException e) {
					// The input stream is closed when the file cannot be created, too.
					IOUtils.closeStream(in);
					throw e;
				}
	
				if (out != null) {
					// With close set to true, copyBytes closes both in and out when the copy
					// finishes.
					IOUtils.copyBytes(in, out, bufferSize, true);
				}
				
				return null;
			}
		});
	}
	
	/**
	 * Read a file.
	 * 
	 * @param hdfsFile
	 *            file from HDFS to read
	 * @param bufferSize
	 *            for IO
	 * @return an input stream of the HDFS path
	 * @throws IOException
	 * @throws InterruptedException 
	 * @throws IllegalArgumentException
	 * @throws LoginException 
	 * @throws PrivilegedActionException 
	 */
	public InputStream readHDFSFile(String hdfsFile, int bufferSize) throws IOException, InterruptedException, LoginException, PrivilegedActionException {
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		
		return conf.getHadoopUser().doAs(new PrivilegedExceptionAction<InputStream>() {
			public InputStream run() throws IOException {
				logger.debug("readHDFSFile, hdfsFile= " + hdfsFile);
				
				// Create an reader for HDFS
				Path path = new Path(hdfsFile);
				// The caller owns the returned stream and must close it.
				return conf.getFileSystem(path).open(path, bufferSize);
			}
		});
	}
	
	/**
	 * Read a file, returning the Hadoop data input stream.
	 * 
	 * @param hdfsFile
	 *            file from HDFS to read
	 * @param bufferSize
	 *            for IO
	 * @return an input stream of the HDFS path
	 * @throws IOException
	 * @throws InterruptedException 
	 */
	public FSDataInputStream readHDFSFileOptimized(final String hdfsFile, final int bufferSize) throws IOException, InterruptedException {
		if (hdfsConfigure) {
		    conf.setupEnvironment();
		}
		
		// Unlike readHDFSFile this returns the FSDataInputStream type, which keeps seek and
		// positioned reads available to the caller.
		return conf.getHadoopUser().doAs(new PrivilegedExceptionAction<FSDataInputStream>() {
			public FSDataInputStream run() throws IOException {
				logger.debug("readHDFSFileOptimized, hdfsFile= " + hdfsFile);
				
				// Create an reader for HDFS
				Path path = new Path(hdfsFile);
				return conf.getFileSystem(path).open(path, bufferSize);
			}
		});
	}
	
	/**
	 * Copy one or more directories and/or files from the source to the target
	 * destination on HDFS.
	 * 
	 * @param deleteSource
	 *            true if the source is moved else it is copied
	 * @param overwrite
	 *            true if the target should be overwritten if it already exists
	 * @param source
	 *            directory name to move to HDFS
	 * @param destination
	 *            on HDFS to write to
	 * @throws IOException
	 * @throws LoginException 
	 * @throws PrivilegedActionException 
	 * @throws InterruptedException 
	 * @throws IOException 
	 */
	public void copyFromLocal(boolean deleteSource, boolean overwrite, final String source,
			final String destination) throws IOException, InterruptedException, LoginException, PrivilegedActionException {
		
		if (logger.isDebugEnabled()) {
			logger.debug("copyFromLocal, source= " + source + ", destination= " + destination +
					", (delete=" + Boolean.toString(deleteSource) + ", overwrite= " + Boolean.toString(overwrite) + ")");
		}
		
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		
		conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Object>() {
			public Object run() throws IOException, InterruptedException, LoginException, PrivilegedActionException {
				// In a Java literal "\\\\" is two backslashes, so this matches UNC-style sources.
				// These are first copied to a local temp directory, and the recursive call then
				// handles the temp copy, whose absolute path does not start this way, so the
				// recursion ends after one level.
				if (source.startsWith("\\\\")) {
					File tmpDir = null;
					File tmpFile = null;
					
					try {
						tmpDir = DFHadoopUtil.createTempDirectory();
						tmpFile = new File(tmpDir, new File(source).getName());
						
						// Copy the file to local temporary directory
						DFHadoopUtil.copyFile(new File(source), tmpFile);
						
						// Process the file in the tmp directory
						copyFromLocal(deleteSource, overwrite, tmpFile.getAbsolutePath(), destination);
						// That deletes only the temporary copy, so the network source is deleted here
						if (deleteSource) {
							DFHadoopUtil.deleteDir(new File(source));
						}
					} finally {
						if (tmpDir != null) {
							DFHadoopUtil.deleteDir(tmpDir);
						}
					}
				} else {
					Path path = new Path(destination);
					FileSystem fs = conf.getFileSystem(path);
					fs.copyFromLocalFile(deleteSource, overwrite, 
							DFHadoopUtil.getPathFromString(source),
							path);
				}
				
				return null;
			}
		});
	}
	
	/**
	 * Copy one or more directories and/or files from the source on HDFS to
	 * the local target destination. Does not copy crc files.
	 * 
	 * @param deleteSource
	 *            true if the source is moved else it is copied
	 * @param overwrite
	 *            true if the target should be overwritten if it already exists
	 * @param source
	 *            on HDFS to read from
	 * @param destination
	 *            local path to write to
	 * @throws IOException
	 * @throws LoginException 
	 * @throws PrivilegedActionException 
	 * @throws InterruptedException 
	 * @throws IOException 
	 */
	public void copyToLocal(boolean deleteSource, boolean overwrite,
			final String source,
			final String destination) throws IOException,
			InterruptedException, LoginException, PrivilegedActionException {
		copyToLocal(deleteSource, overwrite,
				source, destination, false);
	}
	
	/**
	 * Copy one or more directories and/or files from the source on HDFS to
	 * the local target destination.
	 * 
	 * @param deleteSource
	 *            true if the source is moved else it is copied
	 * @param overwrite
	 *            true if the target should be overwritten if it already exists
	 * @param source
	 *            on HDFS to read from
	 * @param destination
	 *            local path to write to
	 * @param copyCRC
	 *            true if crc files are copied as well
	 * @throws IOException
	 * @throws LoginException 
	 * @throws PrivilegedActionException 
	 * @throws InterruptedException 
	 * @throws IOException 
	 */
	public void copyToLocal(boolean deleteSource, boolean overwrite, final String source,
			final String destination, final boolean copyCRC) throws IOException, InterruptedException, LoginException, PrivilegedActionException {
		
		if (logger.isDebugEnabled()) {
			logger.debug("copyToLocal, source= " + source + ", destination= " + destination +
					", (copyCRC=" + Boolean.toString(copyCRC) + ", overwrite= " + Boolean.toString(overwrite) + ")");
		}
		
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		
		conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Object>() {
			public Object run() throws IOException, InterruptedException, LoginException, PrivilegedActionException {
				// A UNC-style destination is staged the same way. The HDFS copy goes into a temp
				// directory first, then the result is copied to the real destination, so the temp
				// name must match what copyFile reads back.
				if (destination.startsWith("\\\\")) {
					if (!overwrite && new File(destination).exists()) {
						throw new PathExistsException(destination);
					}
					File tmpDir = null;
					File tmpFile = null;
					
					try {
						tmpDir = DFHadoopUtil.createTempDirectory();
						// The temp file takes the last component of source, e.g. "/data/in/part-0"
						// gives tmpDir/part-0.
						tmpFile = new File(tmpDir, new File(source).getName());
						
						// Process the file in the tmp directory
						copyToLocal(deleteSource, overwrite, source, tmpFile.getAbsolutePath(), copyCRC);
						
						// Copy the file from the temporary directory to the destination
						DFHadoopUtil.copyFile(tmpFile, new File(destination));
					} finally {
						if (tmpDir != null) {
							DFHadoopUtil.deleteDir(tmpDir);
						}
					}
				} else {
					Path sourcePath = new Path(source);
					FileSystem fs = conf.getFileSystem(sourcePath);
					if (copyCRC) {
						// Use hadoop method that copies CRC should the file exist in HDFS
						FileUtil.copy(fs, sourcePath, conf.getLocalFileSystem(),
								DFHadoopUtil.getPathFromString(destination), deleteSource, overwrite, conf.getHadoopConfiguration());
					} else {
						// The raw local file system skips the checksum layer, so no .crc side
						// files are written next to the copied data. This branch is what makes
						// copyCRC=false work.
						FileSystem localFS = conf.getLocalFileSystem().getRawFileSystem();
						Path destPath = new Path(destination);		      
						FileUtil.copy(fs, sourcePath, localFS,
								destPath, deleteSource, overwrite, conf.getHadoopConfiguration());
					}
				}
				return null;
			}
		});
	}
	

	
	/**
	 * Read an HDFS directory. 
	 * 
	 * @param hdfsDirectory
	 *            directory from HDFS to read
	 * @param bufferSize
	 *            for IO
	 * @return an input stream of the HDFS path
	 * @throws IOException
	 * @throws InterruptedException 
	 * @throws IllegalArgumentException
	 * @throws LoginException 
	 */
	public InputStream readHDFSDirectory(String hdfsDirectory, int bufferSize) throws IOException, InterruptedException, LoginException, PrivilegedActionException {
		logger.debug("readHDFSDirectory, hdfsDirectory= " + hdfsDirectory);
		
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}

		List<InputStream> streams = conf.getHadoopUser().doAs(new PrivilegedExceptionAction<List<InputStream>>() {
			public List<InputStream> run() throws IOException {
				ArrayList<InputStream> streams = new ArrayList<InputStream>();
				
				Path path = new Path(hdfsDirectory);
				FileSystem fs = conf.getFileSystem(path);
				
				// A missing directory is reported as an error
				if (!fs.exists(path)) {
					// A missing directory is an error, unlike an existing but empty one, which
					// yields an empty stream.
					throw new FileNotFoundException(MessageFormat.format(bundle.getString("DFHDFS.DirectoryDoesNotExist.fmt.txt"), hdfsDirectory));
				}
		
				FileStatus[] contents = fs.listStatus(path);
				if (contents != null) {
					try {
						for (int i = 0; i < contents.length; i++) {
							// Only read from non-folders
							if (!contents[i].isDirectory()) {
								// Every file is opened up front, so all streams are held open until
								// the sequence stream reaches or closes them.
								streams.add(fs.open(contents[i].getPath(), bufferSize));
							}
						}
					} catch (IOException e) {
						// Close the streams already opened when a later one fails to open
						IOUtils.closeStreams(streams.toArray(new InputStream[streams.size()]));
						throw e;
					}
				}
				
				return streams;
			}
		});
		
		// Seed an InputStream with the sequence stream list
		return new SequenceInputStream(Collections.enumeration(streams));
	}
	
	
	/**
	 * Existence check for a string path, run as the Hadoop user.
	 */
	public boolean exists(final String pathName) throws IOException, InterruptedException, LoginException, PrivilegedActionException {
		logger.debug("exists, path= " + pathName);
		
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		
		return conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Boolean>() {
			public Boolean run() throws IOException {
				Path path = new Path(pathName);
				FileSystem fs = conf.getFileSystem(path);
				
				return fs.exists(path);
			}
		});
	}

	/**
	 * Same check as exists but for an already built Path. It is package-private.
	 */
	boolean doesPathExist(final Path path) throws IOException, InterruptedException, LoginException, PrivilegedActionException {
		logger.debug("doesPathExist, path= " + path);
		
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		
		return conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Boolean>() {
			public Boolean run() throws IOException {
				FileSystem fs = conf.getFileSystem(path);
				
				return fs.exists(path);
			}
		});
	}

	public void rename(final String oldName, final String newName) throws IOException,
			InterruptedException, Exception {
		
		logger.debug("rename, oldName= " + oldName + ", newName= " + newName);
		
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		
		try {
			conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Object>() {
				public Object run() throws IOException, DFHDFSException {
					Path oldPath = new Path(oldName);
					FileSystem fs = conf.getFileSystem(oldPath);
					// Checked before renaming so that a missing source gets its own message
					// instead of the generic rename failure.
					if (!fs.exists(oldPath)) {
						throw new DFHDFSException(MessageFormat.format(bundle.getString
										("DFHDFS.RenameSourceDoesNotExist.fmt.txt"), oldName));
					}
		
					Path newPath = new Path(newName);
					boolean success = fs.rename(oldPath, newPath);
					// rename reports failure by returning false rather than throwing, so the cause
					// is worked out afterwards. An existing target is checked first, then a
					// missing parent, then a generic failure.
					if (!success) {
						if (fs.exists(newPath)) {
							throw new IOException(MessageFormat.format(bundle.getString("DFHDFS.RenameTargetExists.fmt.txt"), newName));
						} else if (newPath.getParent() != null && !fs.exists(newPath.getParent())) {
							throw new IOException(MessageFormat.format(bundle.getString("DFHDFS.RenameTargetDirectoryDoesNotExist.fmt.txt"), newPath.getParent().toString()));
						} else {
							throw new IOException(MessageFormat.format(bundle.getString("DFHDFS.RenameFailed.fmt.txt"), newName));
						}
					}
					return null;
				}
			});
		} catch (UndeclaredThrowableException e) {
			if (e.getUndeclaredThrowable() != null) {
				if (e.getUndeclaredThrowable() instanceof PrivilegedActionException) {
					PrivilegedActionException pae = (PrivilegedActionException)e.getUndeclaredThrowable();
					if (pae.getException() != null) {
						logger.error(pae.getException());
						throw pae.getException();
					}
				} else if (e.getUndeclaredThrowable() instanceof Exception) {
					// Hadoop 3's doAs hands the DFHDFSException on unwrapped, as the undeclared throwable.
					logger.error(e.getUndeclaredThrowable());
					throw (Exception)e.getUndeclaredThrowable();
				}
			}
		}
		
	}
	

	/**
	 * Opens an existing HDFS file for appending.
	 * 
	 * @param fileName
	 * @param bufferSize
	 * @return an output stream to the existing file
	 * @throws IOException
	 * @throws InterruptedException 
	 * @throws IllegalArgumentException
	 * @throws LoginException 
	 * @throws PrivilegedActionException 
	 * @throws PrivilegedActionException 
	 */
	public OutputStream append(final String fileName, final int bufferSize) throws IOException, InterruptedException, LoginException, PrivilegedActionException {
		logger.debug("append, fileName= " + fileName);
		
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		
		return conf.getHadoopUser().doAs(new PrivilegedExceptionAction<OutputStream>() {
			public OutputStream run() throws IOException {
				Path path = new Path(fileName);
				// Append opens an existing file, so a missing file makes the call fail rather than
				// creating one.
				return conf.getFileSystem(path).append(path, bufferSize);
			}
		});
	}


	public boolean mkdir(final String directoryName) throws IOException,
			InterruptedException, LoginException, PrivilegedActionException {
		logger.debug("mkdir, directoryName= " + directoryName);
		
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		
		return conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Boolean>() {
			public Boolean run() throws IOException {
				Path path = new Path(directoryName);
				// mkdirs also creates any missing parent directories.
				return conf.getFileSystem(path).mkdirs(path);
			}
		});
	}

}
