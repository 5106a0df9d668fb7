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

/**
 * Qualabex HDFS
 * 
 *
 */
public class DFHDFS {
	/**
	 * The bundle name is built from this class's package, so "com.qualabex.hadoop.DFHDFS" loads
	 * "com.qualabex.hadoop.Resources". Moving the class to another package changes which bundle is
	 * looked up.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle(DFHDFS.class.getName().substring(0, DFHDFS.class.getName().lastIndexOf('.')) + ".Resources");
	//Flag indicating whether the hadoop configuration should be setup
	private final boolean hdfsConfigure;
	
	/**
	 * Identifier for directory object type
	 */
	public static String IDENTIFIER_DIRECTORY = "DIR";
	
	/**
	 * Identifier for file object type
	 */
	public static String IDENTIFIER_FILE = "FILE";
	
	/**
	 * Default, no access value
	 */
	public static int NONE = 0;
	
	/**
	 * Bitmask value for execute permissions 
	 */
	public static int EXECUTE = 1;
	
	/**
	 * Bitmask value for write permissions
	 */
	public static int WRITE = 2;
	
	/**
	 * Bitmask value for read permissions
	 */
	public static int READ = 4;
	
	private final DFConfiguration conf;
	
	/**
	 * Constructor
	 * @param conf
	 */
	public DFHDFS(DFConfiguration conf) {
		this.conf = conf;
		// The property is read once, at construction. Boolean.parseBoolean ignores case, so "true"
		// or "TRUE" enables setup, and any other value, including an empty one, disables it.
		hdfsConfigure = Boolean.parseBoolean(System.getProperty("sas.hdfs.configure", "TRUE"));
	}
	
	
	/**
	 * Deletes the given file or directory, recursively.
	 * @param filename The path of the file or directory to delete
	 * @return Returns true if the delete succeeded, else it returns false.
	 * @throws IOException
	 * @throws InterruptedException 
	 * @throws LoginException 
	 * @throws IllegalArgumentException
	 * @throws PrivilegedActionException 
	 */
	public boolean delete(String filename) throws IOException, InterruptedException,
			LoginException, IllegalArgumentException, PrivilegedActionException {
		return deletePath(new Path(filename));
	}

	protected boolean deletePath(final Path path) throws IOException,
			InterruptedException, LoginException, PrivilegedActionException {
		// Every public operation repeats this check, so the environment is set up before each doAs
		// rather than once per instance.
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		// All file system calls run inside doAs, so they act as the configured Hadoop user and not
		// as the JVM's own identity.
		return conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Boolean>() {
			@Override
			public Boolean run() throws IOException {
				FileSystem fs = conf.getFileSystem(path);
				// The delete is recursive, so a directory is removed with all its contents. Hadoop
				// returns false, rather than throwing, when the path does not exist.
				return fs.delete(path, true);
			}
		});
	}
	
	/**
	 * Get the working directory of the default file system. 
	 * @throws InterruptedException 
	 * @throws LoginException 
	 * @throws PrivilegedActionException 
	 */
	public String getWorkingDirectory() throws IOException, InterruptedException, LoginException, PrivilegedActionException {
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		return conf.getHadoopUser().doAs(new PrivilegedExceptionAction<String>() {
			@Override
			public String run() throws IOException {
				// This uses the default file system, not one resolved from a path, so the result
				// depends only on the configuration.
				return conf.getDefaultFileSystem().getWorkingDirectory().toString();
			}
		});
	}
	
	/**
	 * Lists the files inside a HDFS directory. 
	 * 
	 * @param directory The name of the HDFS directory. In case of Webhdfs the format must be webhdfs://server_name:port/path
	 * @return Returns an array of objects detailing the files and directories contained in the HDFS directory. 
	 * Each element contains the following:
	 * 0 - name: The name of the file or directory
	 * 1 - nameLength: The length of the name of the file or directory
	 * 2 - length: The size of the file
	 * 3 - lastModifiedTimestamp: The timestamp of the last modified time. The timestamp is based on 
	 * milliseconds since January 1, 1970, 00:00:00 GMT.
	 * 4 - Type: Indicates if the object represented is a directory or file. Possible values are
	 * 	DIR: The item is a directory
	 * 	FILE: The item is a file
	 * 5 - Permissions: The permissions associated with the object. A bitmask defining the 
	 * permissions of the file/directory
	 * 
	 * @throws IOException
	 * @throws InterruptedException 
	 * @throws LoginException 
	 * @throws PrivilegedActionException 
	 */
	public Object[] listDirectoryFiles(final String directory) throws IOException, InterruptedException, LoginException, PrivilegedActionException {
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		List<Object[]> files = conf.getHadoopUser().doAs(new PrivilegedExceptionAction<List<Object[]>>() {
			@Override
			public List<Object[]> run() throws IOException {
				Path path = new Path(directory);
			    FileSystem fs = conf.getFileSystem(path);
				
				// getFileStatus throws FileNotFoundException for a missing path, so a missing
				// directory fails here instead of giving an empty listing.
				FileStatus f = fs.getFileStatus(path);
				// When the path is a plain file, null is returned, and the caller turns that into
				// an empty array.
				if(!f.isDirectory())
					return null;
				
				//Get the listing
				List<Object[]> files = new ArrayList<>();
				// Entries keep the order listStatus gives them. Subdirectories are listed but not
				// descended into.
				FileStatus[] contents = fs.listStatus(path);
				for (int i = 0; i < contents.length; i++) {
					//Add to the list
					FileStatus status = contents[i];
					files.add(convertHDFSFileStatus(status));
				}	
				
				return files;
			}
		});
		// Callers always get a non-null array, which is empty both for a plain file and for an
		// empty directory.
		return files==null? new Object[0] : files.toArray(new Object[files.size()]);
	}
	
	/**
	 * Returns an object holding the status of the file/directory in the filesystem. 
	 * 
	 * @param filePath The path of the file or directory in the file system.
	 * 
	 * 0 - name: The name of the file or directory
	 * 1 - nameLength: The length, in characters, of the name of the file or directory
	 * 2 - length: The size of the file
	 * 3 - lastModifiedTimestamp: The timestamp of the last modified time. The timestamp is based on 
	 * milliseconds since January 1, 1970, 00:00:00 GMT.
	 * 4 - Type: Indicates if the object represented is a directory or file. Possible values are
	 * 	DIR: The item is a directory
	 * 	FILE: The item is a file
	 * 5 - Permissions: The permissions associated with the object. A bitmask defining the 
	 * permissions of the file/directory
	 * 
	 * @throws IOException
	 * @throws InterruptedException 
	 * @throws LoginException 
	 * @throws PrivilegedActionException 
	 */
	public Object[] getFileStat(final String filePath) throws IOException, InterruptedException, LoginException, PrivilegedActionException {
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		
		return conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Object[]>() {
			@Override
			public Object[] run() throws IOException {
				Path path = new Path(filePath);
				FileSystem fs = conf.getFileSystem(path);
				FileStatus fileStatus = fs.getFileStatus(path);
				
				return convertHDFSFileStatus(fileStatus);
				
			}
		});

	}
	
	/**
	 * The fields are added in a fixed order, and callers read them by index: name, name length,
	 * size, modification time as a double in milliseconds, type, permission bits. Reordering these
	 * lines breaks that contract.
	 */
	private Object[] convertHDFSFileStatus(FileStatus status) {
		List<Object> fileInfo = new ArrayList<Object>();
		//Name
		fileInfo.add(status.getPath().getName());
		//Name length
		fileInfo.add(status.getPath().getName().length());
		//Length
		fileInfo.add(status.getLen());
		//Modified
		fileInfo.add((double) status.getModificationTime());
		//Type
		fileInfo.add(status.isDirectory() ? IDENTIFIER_DIRECTORY : IDENTIFIER_FILE);
		//Permissions
		int read = hasPermission(status.getPermission(), FsAction.READ) ? READ : NONE;
		// The bits follow the constants READ=4, WRITE=2, EXECUTE=1, so rw- gives 4|2|0 = 6 and r-x
		// gives 4|0|1 = 5.
		int write = hasPermission(status.getPermission(), FsAction.WRITE) ? WRITE : NONE;
		int execute = hasPermission(status.getPermission(), FsAction.EXECUTE) ? EXECUTE : NONE;
		fileInfo.add( read| write | execute );
		return fileInfo.toArray(new Object[fileInfo.size()]);
	}

	/**
	 * An action counts as granted if any one of user, group or other allows it. For example, mode
	 * 0604 reports READ and WRITE. This is a summary of the mode bits, not a check of the caller's
	 * own access.
	 */
	private boolean hasPermission(FsPermission permission, FsAction action) {
		return permission.getGroupAction().implies(action) || permission.getUserAction().implies(action) || permission.getOtherAction().implies(action);
	}
	
	/**
	 * Closes all open HDFS connections.
	 * 
	 * @throws IOException
	 * @throws InterruptedException 
	 * @throws LoginException 
	 * @throws PrivilegedActionException 
	 */
	public void close() throws IOException, InterruptedException, LoginException, PrivilegedActionException {
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Object>() {
			@Override
			public Object run() throws IOException {
				// Closing runs as the Hadoop user too, so the file systems opened under that
				// identity are the ones closed.
				conf.closeAllFileSystems();
				return null;
			}
		});
	}
	
	/**
	 * Create a new file for the specified HDFS, If the file already exists this will throw an exception. 
	 * @param hdfsFileName The name of the file on the HDFS. must be in a webhdfs://server:port/path format.
	 * @param hdfsBufferSize The buffer size for writing the file to hdfs
	 * @return An output stream to write the contents to
	 * @throws IOException If the filesystem was not available or file already exists
	 * @throws InterruptedException 
	 * @throws LoginException 
	 * @throws PrivilegedActionException 
	 */
	public OutputStream createFile(final String hdfsFileName, final int hdfsBufferSize) throws IOException, InterruptedException, LoginException, PrivilegedActionException {
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		
		return conf.getHadoopUser().doAs(new PrivilegedExceptionAction<OutputStream>() {
			@Override
			public OutputStream run() throws IOException {	
				Path path = new Path(hdfsFileName);
				FileSystem fs = conf.getFileSystem(path);
				// overwrite is false, so an existing file causes an IOException instead of being
				// truncated. The caller owns the returned stream and must close it.
				return fs.create(path, false, hdfsBufferSize);
			}
		});
	}
	
	/**
	 * Writes the entire input stream to the specified HDFS file. 
	 * 
	 * @param in The input stream to be read. The input stream is closed upon completion.
	 * @param hdfsFileName The file name to be written to.
	 * @param bufferSize The buffer size to be used to copy the streams
	 * @throws IOException If the file already exists, or for any other HDFS errors
	 * @throws InterruptedException 
	 * @throws LoginException 
	 * @throws PrivilegedActionException 
	 */
	public void writeFile(final InputStream in, final String hdfsFileName, final int bufferSize) throws IOException, InterruptedException, LoginException, PrivilegedActionException {
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		
		conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Object>() {
			@Override
			public Object run() throws IOException {
				//Write the file to HDFS
				Path path = new Path(hdfsFileName);	
				FileSystem fs = conf.getFileSystem(path);
				// Creation does not overwrite, so an existing target fails before any bytes are
				// read, and in is closed then too. copyBytes is called with close set to true, so
				// in and out are both closed when the copy ends.
				OutputStream out;
				try {
					out = fs.create(path, false, bufferSize);
				} catch (IOException e) {
					IOUtils.closeStream(in);
					throw e;
				}
				//Copies and closes both streams
				if(out != null)
					IOUtils.copyBytes(in, out , bufferSize, true);
				return null;
			}
		});
		
	}
	
	/**
	 * Opens a file for reading
	 * 
	 * @param hdfsFileName The file name to be read
	 * @param bufferSize The buffer size to be used for the read operation
	 * @return An InputStream with which to read the file content
	 * @throws IOException 
	 * @throws InterruptedException 
	 * @throws LoginException 
	 * @throws PrivilegedActionException 
	 */
	public InputStream readHDFSFile(final String hdfsFileName, final int bufferSize) throws IOException, InterruptedException, LoginException, PrivilegedActionException {
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		
		return conf.getHadoopUser().doAs(new PrivilegedExceptionAction<InputStream>() {
			@Override
			public InputStream run() throws IOException {
				Path path = new Path(hdfsFileName);
				FileSystem fs = conf.getFileSystem(path);
				// The caller owns the returned stream and must close it to release the HDFS
				// connection.
				return fs.open(path, bufferSize);
			}
		});
	}
	
	/**
	 * Opens a file for reading, the difference between this method and readHDFSFile
	 * is that the input stream returned is seekable
	 * 
	 * @param hdfsFileName The file name to be read
	 * @param bufferSize The buffer size to be used for the read operation
	 * @return An InputStream with which to read the file content
	 * @throws IOException 
	 * @throws InterruptedException 
	 */
	public FSDataInputStream readHDFSFileOptimized(final String hdfsFileName, final int bufferSize) throws IOException, InterruptedException {
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		
		return conf.getHadoopUser().doAs(new PrivilegedExceptionAction<FSDataInputStream>() {
			@Override
			public FSDataInputStream run() throws IOException {
				Path path = new Path(hdfsFileName);
				FileSystem fs = conf.getFileSystem(path);
				// FileSystem.open returns an FSDataInputStream, so the caller can seek and use
				// positioned reads on the same stream.
				return fs.open(path, bufferSize);
			}
		});
	}
	
	/**
	 * Copy a file from the local file system to HDFS
	 * 
	 * @param deleteSource Delete the source file after import.
	 * @param overwrite Allow overwrites if the target file exists
	 * @param source The source file. If this is to a samba share, then the method will first copy the 
	 * folder to a local temp folder, and then perform the copy from there.
	 * @param destination The target directory (in the format webhdfs://server:port/path)
	 * 
	 * @throws IOException Exceptions from writing the data
	 * @throws InterruptedException 
	 * @throws LoginException 
	 * @throws PrivilegedActionException 
	 */
	public void copyFromLocal(final boolean deleteSource, final boolean overwrite, final String source, final String destination) throws IOException, InterruptedException, LoginException, PrivilegedActionException {
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		
		conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Object>() {
			@Override
			public Object run() throws IOException, InterruptedException, LoginException, PrivilegedActionException {
				//If UNC, stage locally first; otherwise write direct
				if (source.startsWith("\\\\")) {
					//Use a local temp folder to stage the data.
					File tmpDir = null;
					File tmpFile = null;
					try {
						// A path starting with two backslashes is a UNC share. It is first copied
						// into a fresh temp directory, and the recursive call then sees a local
						// path and takes the direct branch.
						tmpDir = DFHadoopUtil.createTempDirectory();
						tmpFile = new File(tmpDir, new File(source).getName());
						DFHadoopUtil.copyFile(new File(source), tmpFile);
						//Copy from local to hdfs
						copyFromLocal(deleteSource, overwrite, tmpFile.getAbsolutePath(), destination);
						// The recursive call deletes only the staged copy, so the file on the
						// share is deleted here.
						if (deleteSource) {
							DFHadoopUtil.deleteDir(new File(source));
						}
						
					} finally {
						// The finally block removes the staging directory whether the copy or the
						// upload succeeded or failed.
						if (tmpDir != null) {
							DFHadoopUtil.deleteDir(tmpDir);
						}
					}
				} else {
					//Write direct, as we *should* be able to understand the file stem
					Path path = new Path(destination);
					FileSystem fs = conf.getFileSystem(path);
					// A non-UNC source is passed to Hadoop as is, with deleteSource and overwrite
					// handled by copyFromLocalFile.
					fs.copyFromLocalFile(deleteSource, overwrite, DFHadoopUtil.getPathFromString(source), path);
				}
				return null;
			}
		});
	}
	
	/**
	 * Copies data from the filesystem into the local file system
	 * 
	 * @param deleteSource If true, then this will delete the source files once complete
	 * @param overwrite If false, then if the destination exists, this fails with an IOException.
	 * @param source The source file or folder to copy, in a webhdfs format
	 * @param destination The destination file or folder on a file system. This could be a samba share.
	 * If this is a samba share, then the folder will be copied from the hdfs system to a tmp folder, before copying 
	 * the contents across to the samba share.
	 * @throws IOException 
	 * @throws InterruptedException 
	 * @throws LoginException 
	 * @throws PrivilegedActionException 
	 */
	public void copyToLocal(final boolean deleteSource, final boolean overwrite, final String source, final String destination) throws IOException, InterruptedException, LoginException, PrivilegedActionException {
		// This overload never copies .crc checksum files.
		copyToLocal(deleteSource, overwrite, source, destination, false);
	}
	
	/**
	 * Copies data from the filesystem into the local file system
	 * 
	 * @param deleteSource If true, then this will delete the source files once complete
	 * @param overwrite If false, then if the destination exists, this fails with an IOException.
	 * @param source The source file or folder to copy, in a webhdfs format
	 * @param destination The destination file or folder on a file system. This could be a samba share.
	 * If this is a samba share, then the folder will be copied from the hdfs system to a tmp folder, before copying 
	 * the contents across to the samba share.
	 * @param copyCRC Indicates if crc files need to be copied from Hadoop
	 * @throws IOException 
	 * @throws InterruptedException 
	 * @throws LoginException 
	 * @throws PrivilegedActionException 
	 */
	public void copyToLocal(final boolean deleteSource, final boolean overwrite, final String source, final String destination, final boolean copyCRC) throws IOException, InterruptedException, LoginException, PrivilegedActionException {
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		
		conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Object>() {
			@Override
			public Object run() throws IOException, InterruptedException, LoginException, PrivilegedActionException {
				//If UNC, stage locally first; otherwise write direct
				if (destination.startsWith("\\\\")) {
					//Need to stage the data in a local temp folder before moving it to the UNC path
					if (!overwrite && new File(destination).exists()) {
						throw new PathExistsException(destination);
					}
					File tmpDir = null;
					File tmpFile = null;
					try {
						// Data is pulled into a local temp directory first, and the recursive call
						// takes the non-UNC branch. Only after that is the staged copy pushed to
						// the share.
						tmpDir = DFHadoopUtil.createTempDirectory();
						tmpFile = new File(tmpDir, new File(source).getName());
						copyToLocal(deleteSource, overwrite,source, tmpFile.getAbsolutePath(), copyCRC);
						DFHadoopUtil.copyFile(tmpFile, new File(destination));
						
					} finally {
						// The staging directory is removed even when the download or the copy to
						// the share fails.
						if (tmpDir != null) {
							DFHadoopUtil.deleteDir(tmpDir);
						}
					}
				} else {
					//Copy Local now
					Path sourcePath = new Path(source);
					FileSystem fs = conf.getFileSystem(sourcePath);
					//Use the Hadoop copy utility
					//Swap out the local file system as well - this ensures that no checksums are written out.
					if (copyCRC) {
						// Copying through the checksummed local file system makes .crc side files
						// appear next to the copied data.
						FileUtil.copy(fs, sourcePath, conf.getLocalFileSystem(), DFHadoopUtil.getPathFromString(destination), deleteSource, overwrite, conf.getHadoopConfiguration());
					} else {
						// The raw local file system has no checksum layer, so FileUtil.copy writes
						// only the data files.
						FileSystem localFS = conf.getLocalFileSystem().getRawFileSystem();
						Path destPath = new Path(destination);
						FileUtil.copy(fs, sourcePath, localFS, destPath, deleteSource, overwrite, conf.getHadoopConfiguration());
					}
				}
				return null;
			}
		});
		
	}
	
	/***
	 * Opens all the files (not subdirectories) in the given HDFS directory and returns an InputStream
	 * that reads them one after another.
	 * @param hdfsDirectory
	 * @param bufferSize
	 * @return A stream over the concatenated file contents
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws LoginException
	 * @throws PrivilegedActionException
	 */
	public InputStream readHDFSDirectory(final String hdfsDirectory, final int bufferSize) throws IOException, InterruptedException, LoginException, PrivilegedActionException {
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		
		List<InputStream> streams = conf.getHadoopUser().doAs(new PrivilegedExceptionAction<List<InputStream>>() {	
			@Override
			public List<InputStream> run() throws IOException {
				// Every stream is opened here, before any data is read, and all of them stay open
				// until the returned stream is closed.
				ArrayList<InputStream> streams = new ArrayList<InputStream>();
				Path path = new Path(hdfsDirectory);
				FileSystem fs = conf.getFileSystem(path);
				//Throw an exception if the directory does not exist
				if(!fs.exists(path)) {
					// A missing directory raises FileNotFoundException, so it is never confused
					// with an empty one, which yields a stream that is at end of file from the
					// start.
					throw new FileNotFoundException(MessageFormat.format(bundle.getString("DFHDFS.DirectoryDoesNotExist.fmt.txt"), hdfsDirectory));
				}
				FileStatus[] contents = fs.listStatus(path);
				if (contents != null) {
					try {
						for (int i = 0; i < contents.length; i++) {
							// Subdirectories are skipped and not descended into, so only files
							// directly in this directory are concatenated, in listStatus order.
							if (!contents[i].isDirectory()) {
								streams.add(fs.open(contents[i].getPath(), bufferSize));
							}
						}
					} catch (IOException e) {
						// The streams opened so far are closed when a later open fails.
						IOUtils.closeStreams(streams.toArray(new InputStream[streams.size()]));
						throw e;
					}
				}
				return streams;
			}
		});
		// SequenceInputStream reads each stream to its end before moving to the next, and closing
		// it closes the remaining ones.
		return new SequenceInputStream(Collections.enumeration(streams));
	}
	
	/***
	 * Checks whether a particular file path exists
	 * 
	 * @param pathName The filePath to check for
	 * @return A value indicating whether the specified filePath exists or not 
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws LoginException 
	 * @throws PrivilegedActionException 
	 */
	public boolean exists(final String pathName) throws IOException, InterruptedException, LoginException, PrivilegedActionException {
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		
		return conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Boolean>() {
			@Override
			public Boolean run() throws IOException {
				Path path = new Path(pathName);
				FileSystem fs = conf.getFileSystem(path);
				return fs.exists(path);
			}
		});
	}
	
	/***
	 * Checks whether a particular file path exists
	 * 
	 * @param path The filePath to check for
	 * @return A value indicating whether the specified filePath exists or not 
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws LoginException 
	 * @throws PrivilegedActionException 
	 */
	boolean doesPathExist(final Path path) throws IOException, InterruptedException, LoginException, PrivilegedActionException {
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		
		return conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Boolean>() {
			@Override
			public Boolean run() throws IOException {
				FileSystem fs = conf.getFileSystem(path);
				return fs.exists(path);
			}
		});
	}
	
	/**
	 * Renames a file or path within the given hdfs system
	 * @param oldName The old name
	 * @param newName The new name
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws java.lang.Exception 
	 */
	public void rename(final String oldName, final String newName) throws IOException, InterruptedException, Exception {
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		
		try {
			conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Object>() {
				@Override
				public Object run() throws IOException, DFHDFSException {
					Path oldPath = new Path(oldName);
					FileSystem fs = conf.getFileSystem(oldPath);
					// A missing source is reported as DFHDFSException, so callers can tell it
					// apart from the IOException cases below.
					if (!fs.exists(oldPath)) {
						throw new DFHDFSException(MessageFormat.format(bundle.getString("DFHDFS.RenameSourceDoesNotExist.fmt.txt"), oldName));
					}
					//Use the inbuilt rename method
					Path newPath = new Path(newName);
					// rename signals most failures by returning false instead of throwing. The
					// checks below work out the cause: an existing target first, then a missing
					// parent directory, and otherwise a generic failure.
					boolean success = fs.rename(oldPath, newPath);
					if (!success) {
						//Check if the file exists first
						if (fs.exists(newPath)) {
							throw new IOException(MessageFormat.format(bundle.getString("DFHDFS.RenameTargetExists.fmt.txt"), newName));
						} else if (newPath.getParent() != null && !fs.exists(newPath.getParent())) {
							//Check if the folder exists
							throw new IOException(MessageFormat.format(bundle.getString("DFHDFS.RenameTargetDirectoryDoesNotExist.fmt.txt"), newPath.getParent().toString()));
						}
						throw new IOException(MessageFormat.format(bundle.getString("DFHDFS.RenameFailed.fmt.txt"), newName));
					}
					
					return null;
				}
			});
		} catch (UndeclaredThrowableException e) {
			if (e.getUndeclaredThrowable() != null && 
					e.getUndeclaredThrowable() instanceof PrivilegedActionException &&
					((PrivilegedActionException) e.getUndeclaredThrowable()).getException() != null) {
				throw ((PrivilegedActionException) e.getUndeclaredThrowable()).getException();
			} else if (e.getUndeclaredThrowable() instanceof Exception) {
				// Hadoop 3's doAs hands the DFHDFSException on unwrapped, as the undeclared throwable.
				throw (Exception) e.getUndeclaredThrowable();
			}
		}
	}
	
	/**
	 * Appends to an existing file (optional operation).
	 * @param hdfsFileName The name of the file on the HDFS to append to
	 * @param bufferSize The buffer size to use for the operation
	 * @return An OutputStream to write data to
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws LoginException 
	 * @throws PrivilegedActionException 
	 */
	public OutputStream append(final String hdfsFileName, final int bufferSize) throws IOException, InterruptedException, LoginException, PrivilegedActionException {
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		
		return conf.getHadoopUser().doAs(new PrivilegedExceptionAction<OutputStream>() {
			@Override
			public OutputStream run() throws IOException {
				//Open the file on HDFS for appending
				Path path = new Path(hdfsFileName);		
				FileSystem fs = conf.getFileSystem(path);
				// Appending needs file system support, so on a file system without it this call
				// throws instead of returning a stream.
				return fs.append(path, bufferSize);
			}
		});
	}
	
	/***
	 * Creates a directory. The parent directories necessary to create the directory 
	 * will be created. 
	 * @param directoryName The name of the directory to create, in the format 
	 * webhdfs://server:port/path
	 * @return true if the directory was created
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws LoginException 
	 * @throws PrivilegedActionException 
	 */
	public boolean mkdir(final String directoryName) throws IOException, InterruptedException, LoginException, PrivilegedActionException {
		if (hdfsConfigure) {
			conf.setupEnvironment();
		}
		
		return conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Boolean>() {
			@Override
			public Boolean run() throws IOException {
				Path path = new Path(directoryName);		
				FileSystem fs = conf.getFileSystem(path);
				// Missing parent directories are created as part of the same call.
				return fs.mkdirs(path);
			}
		});
	}
}
