/*
 * Wraps a Hadoop FileSystem taken from a DFConfiguration so that every filesystem call runs inside
 * the configured Hadoop user's doAs block. Callers pass plain path strings, Path objects are built
 * inside each privileged action, and results come back as booleans, streams or flat Object arrays
 * that describe a file's status. Methods that return streams hand them to the caller, who must
 * close them. The two local copy methods stage Windows UNC paths (strings starting with two
 * backslashes) through a temporary directory and then call themselves again with a plain local
 * path. Error texts come from a resource bundle keyed by "DFHDFS.*" message formats.
 */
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

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathExistsException;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.IOUtils;
import org.apache.log4j.Logger;

public class DFHDFS {
	
	/**
	 * The bundle name is this class's package plus ".Resources", so it resolves to
	 * com.qualabex.hadoop.Resources; moving the class to another package moves the bundle it looks
	 * up.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle(DFHDFS.class.getName().substring(0,DFHDFS.class.getName().lastIndexOf('.')) + ".Resources");
	private static final Logger logger = Logger.getLogger(DFHDFS.class);
	
	/**
	 * Type markers stored at index 4 of each status array built by convertHDFSFileStatus.
	 */
	public static String IDENTIFIER_DIRECTORY = "DIR";
	public static String IDENTIFIER_FILE = "FILE"; 
	/**
	 * Permission bits ORed into the last status array element, so read plus write gives 4 | 2 = 6
	 * and all three give 7.
	 */
	public static int NONE = 0; 
	public static int EXECUTE = 1; 
	public static int WRITE = 2; 
	public static int READ = 4;
	
	/**
	 * Source of the Hadoop user, the cluster and local filesystems and the Hadoop configuration;
	 * each operation asks it for the filesystem again rather than caching one here.
	 */
	private final DFConfiguration conf;
	
	public DFHDFS(DFConfiguration conf) {
		this.conf = conf;
	}
	
	public boolean delete(String filename) throws IOException, InterruptedException {
		return deletePath(new Path(filename));
	}
	
	/**
	 * The recursive flag is true, so a directory is removed together with its contents; the
	 * boolean is whatever FileSystem.delete reports.
	 */
	protected boolean deletePath(final Path file) throws IOException, InterruptedException {
		logger.debug("deletePath " + file.toString());
		// Do work as hadoop user
		return conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Boolean>() {
			public Boolean run() throws IOException {
				return conf.getFileSystem().delete(file, true);
			}
		});
	}
	
	public String getWorkingDirectory() throws IOException, InterruptedException {
		logger.debug("getWorkingDirectory");
		return conf.getHadoopUser().doAs(new PrivilegedExceptionAction<String>() {
			public String run() throws IOException  {
				return conf.getFileSystem().getWorkingDirectory().toString();
			}
		});
	}
		
	
	/**
	 * Returns one status array per direct child, in the order listStatus gives. A path that names
	 * a file yields an empty array, and a missing path makes getFileStatus throw.
	 */
	public Object[] listDirectoryFiles(final String directory) throws IOException, InterruptedException {
		logger.debug("listDirectoryFiles, directory= " + directory);
		final List<Object[]> files = conf.getHadoopUser().doAs(new PrivilegedExceptionAction<List<Object[]>>() {
			public List<Object[]> run() throws IOException {
				Path path = new Path(directory);
				FileStatus dirStatus = conf.getFileSystem().getFileStatus(path);
				// Null here is the signal the outer method turns into an empty array.
				if (!dirStatus.isDir())
					return null;
				
				List<Object[]> files = new ArrayList<Object[]>();
				FileStatus[] contents = conf.getFileSystem().listStatus(path);
				for (int i = 0; i < contents.length; i++) { 
					FileStatus status = contents[i];
					files.add(convertHDFSFileStatus(status));
				}
				return files;
			}
		});
		
		return (files != null ) ? files.toArray(new Object[files.size()]) : new Object[0];
	}
	
	/**
	 * Same six-element layout as one entry of listDirectoryFiles, but for the path itself.
	 */
	public Object[] getFileStat(final String filePath) throws IOException, InterruptedException {
		logger.debug("getFileStat, filePath= " + filePath);
		return conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Object[]>() {
			public Object[] run() throws IOException {
				Path path = new Path(filePath);
				FileStatus status = conf.getFileSystem().getFileStatus(path);
				return convertHDFSFileStatus(status);
			}
		});
	}
	
	/**
	 * Builds [name, name length (Integer), size (Long), modification time in milliseconds as
	 * Double, "DIR" or "FILE", permission bits (Integer)]. For mode rw-r----- read is granted by
	 * the user class and write by the user class, giving 4 | 2 | 0 = 6.
	 */
	private Object[] convertHDFSFileStatus(FileStatus status) {
		List<Object> fileInfo = new ArrayList<Object>();
			
		fileInfo.add(status.getPath().getName()); // name, String
		fileInfo.add(status.getPath().getName().length()); // name length, int
		fileInfo.add(status.getLen()); // size, long
		fileInfo.add((double) status.getModificationTime()); // modification date, double
		fileInfo.add(status.isDir() ? IDENTIFIER_DIRECTORY : IDENTIFIER_FILE); // type, String
		int read = (hasPermission(status.getPermission(),FsAction.READ)) ? READ : NONE;
		int write = (hasPermission(status.getPermission(),FsAction.WRITE)) ? WRITE : NONE;
		int execute = (hasPermission(status.getPermission(),FsAction.EXECUTE)) ? EXECUTE : NONE;
		fileInfo.add(read | write | execute); // perms, int
		
		return fileInfo.toArray(new Object[fileInfo.size()]);
	}
	
	/**
	 * True when any of the user, group or other classes grants the action, regardless of who is
	 * asking; mode ------r-- therefore still counts as readable.
	 */
	private boolean hasPermission(FsPermission permission, FsAction action) {
		return (permission.getGroupAction().implies(action) ||
				permission.getUserAction().implies(action) ||
				permission.getOtherAction().implies(action));
	}
	
	/**
	 * Closes the FileSystem instance that conf returns, which is the same source every other
	 * method here draws on.
	 */
	public void close() throws IOException, InterruptedException {
		conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Object>() {
			public Object run() throws IOException {
				FileSystem fs = conf.getFileSystem();
				fs.close();
				logger.debug("hdfs closed (explicit), " + fs.toString());
				return null;
			}
		});	
	}
	
	
	/**
	 * Overwrite is false, so creating over an existing file fails; the returned stream belongs to
	 * the caller.
	 */
	public OutputStream createFile(final String fileName, final int bufferSize) throws IOException, InterruptedException {
		return conf.getHadoopUser().doAs(new PrivilegedExceptionAction<OutputStream>() {
			public OutputStream run() throws IOException {
				logger.debug("createFile, fileName= " + fileName);
				return conf.getFileSystem().create(new Path(fileName), false, bufferSize);
			}
		});	
	}
	
	/**
	 * Streams the whole input into a new HDFS file; the input is consumed and closed whether or
	 * not the copy succeeds.
	 */
	public void writeFile(final InputStream in, final String destination, final int bufferSize) throws IOException, InterruptedException {
		conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Object>() {
			public Object run() throws IOException {
				logger.debug("writeFile, destination= " + destination);
				OutputStream out;
				try {
					out = conf.getFileSystem().create(new Path(destination), false, bufferSize);
				} catch (IOException e) {
					// The input stream is closed when the destination cannot be created, too.
					IOUtils.closeStream(in);
					throw e;
				}
				// copyBytes is called with close=true, so it closes both the input and the output
				// streams once the copy ends.
				if (out != null)
					IOUtils.copyBytes(in, out, bufferSize, true);
				return null;
			}
		});	
	}
	
	/**
	 * Opens the file for reading; the caller must close the returned stream.
	 */
	public InputStream readHDFSFile(final String hdfsFile, final int bufferSize) throws IOException, InterruptedException {
		return conf.getHadoopUser().doAs(new PrivilegedExceptionAction<InputStream>() {
			public InputStream run() throws IOException {
				logger.debug("readHDFSFile, hdfsFile= " + hdfsFile);
				return conf.getFileSystem().open(new Path(hdfsFile), bufferSize);
			}
		});
	}
	
	/**
	 * Copies a local file or directory into HDFS, optionally deleting the source and replacing an
	 * existing destination.
	 */
	public void copyFromLocal(final boolean deleteSource, final boolean overwrite, final String source, final String destination) throws IOException, InterruptedException {
		if (logger.isDebugEnabled()) logger.debug("copyFromLocal, source= " + source + ", destination= " + destination + ", (delete=" + Boolean.toString(deleteSource) + ", overwrite= " + Boolean.toString(overwrite)+")");
		conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Object>() {
			public Object run() throws IOException, InterruptedException {
				// UNC paths are staged through a local temporary copy first
				if (source.startsWith("\\\\")) {
					File tmpDir = null;
					File tmpFile = null;
					try {
						tmpDir = DFHadoopUtil.createTempDirectory();
						tmpFile = new File(tmpDir, new File(source).getName());
						DFHadoopUtil.copyFile(new File(source), tmpFile);
						// The recursive call re-enters doAs with a temp path that has no leading
						// backslashes, so it takes the plain branch below.
						copyFromLocal(deleteSource, overwrite, tmpFile.getAbsolutePath(), destination);
						// That deletes only the temporary copy, so the UNC source is deleted here.
						if (deleteSource)
							DFHadoopUtil.deleteDir(new File(source));
					} finally {
						if (tmpDir != null)
							DFHadoopUtil.deleteDir(tmpDir);
					}
				} else {
					// With overwrite false, an existing destination makes the Hadoop copy fail.
					conf.getFileSystem().copyFromLocalFile(deleteSource, overwrite, DFHadoopUtil.getPathFromString(source), new Path(destination));
				}
				return null;
			}
		});	
	}
	
	/**
	 * Defaults copyCRC to false, so no checksum files are written locally.
	 */
	public void copyToLocal(final boolean deleteSource, final boolean overwrite, final String source, final String destination) throws IOException, InterruptedException {
		copyToLocal(deleteSource, overwrite, source, destination, false);
	}
	
	/**
	 * With copyCRC true the copy goes through the checksummed local filesystem, which writes .crc
	 * side files; otherwise it goes through the raw local filesystem and writes only the data.
	 */
	public void copyToLocal(final boolean deleteSource, final boolean overwrite, final String source, final String destination, final boolean copyCRC) throws IOException, InterruptedException {
		if (logger.isDebugEnabled()) logger.debug("copyToLocal, source= " + source + ", destination= " + destination + ", (copyCRC=" + Boolean.toString(copyCRC) + ", overwrite= " + Boolean.toString(overwrite)+")");
		conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Object>() {
			public Object run() throws IOException, InterruptedException {
				// UNC destinations are written to a local temporary copy first
				if (destination.startsWith("\\\\")) {
					// The overwrite check must happen here, because the inner copy writes to a
					// fresh temp file and would never see an existing UNC destination.
					if (!overwrite && new File(destination).exists())
						throw new PathExistsException(destination);
					File tmpDir = null;
					File tmpFile = null;
					try {
						tmpDir = DFHadoopUtil.createTempDirectory();
						tmpFile = new File(tmpDir, new File(source).getName());
						// deleteSource is passed on, so the HDFS source is removed by this inner
						// copy, before the file is copied from the temp file to the UNC path.
						copyToLocal(deleteSource, overwrite, source, tmpFile.getAbsolutePath(), copyCRC);
						DFHadoopUtil.copyFile(tmpFile, new File(destination));
					} finally {
						if (tmpDir != null)
							DFHadoopUtil.deleteDir(tmpDir);
					}
				} else {
					if (copyCRC) {
						FileUtil.copy(conf.getFileSystem(), new Path(source), conf.getLocalFileSystem(), DFHadoopUtil.getPathFromString(destination), deleteSource, overwrite, conf.getHadoopConfiguration());
					} else {
						FileSystem localFS = conf.getLocalFileSystem().getRawFileSystem();
						FileUtil.copy(conf.getFileSystem(), new Path(source), localFS, new Path(destination), deleteSource, overwrite, conf.getHadoopConfiguration());
					}
				}
				return null;
			}
		});	
	}
	
	/**
	 * Concatenates the regular files directly under the directory into one stream, in listStatus
	 * order, skipping subdirectories; an empty directory gives a stream that is at its end from
	 * the start.
	 */
	public InputStream readHDFSDirectory(final String hdfsDirectory, final int bufferSize) throws IOException,
			InterruptedException {
		logger.debug("readHDFSDirectory, hdfsDirectory= " + hdfsDirectory);
		List<InputStream> streams = conf.getHadoopUser().doAs(
				new PrivilegedExceptionAction<List<InputStream>>() {
					public List<InputStream> run() throws IOException {

						List<InputStream> streams = new ArrayList<InputStream>();
						FileSystem fileSystem = conf.getFileSystem();
						Path hdfsPath = new Path(hdfsDirectory);
						// A missing directory becomes a FileNotFoundException with the bundle
						// message; a path that is a plain file is listed by listStatus as itself.
						if (hdfsPath != null && fileSystem.exists(hdfsPath)) {
							FileStatus[] contents = fileSystem
									.listStatus(hdfsPath);
							if (contents != null) {
								try {
									for (int i = 0; i < contents.length; i++) {
										if (!contents[i].isDir()) {
											streams.add(conf.getFileSystem().open(
													contents[i].getPath(),
													bufferSize));
										}
									}
								} catch (IOException e) {
									// The streams opened so far are closed when a later open fails.
									IOUtils.closeStreams(streams.toArray(new InputStream[streams.size()]));
									throw e;
								}
							}
							return streams;
						} else {
							throw new FileNotFoundException(
									MessageFormat
											.format(bundle
													.getString("DFHDFS.DirectoryDoesNotExist.fmt.txt"),
													hdfsDirectory));
						}
					}
				});
		// Closing the SequenceInputStream closes the current stream and all the ones not yet read.
		return new SequenceInputStream(Collections.enumeration(streams));
	}
	
	public boolean exists(final String path) throws IOException, InterruptedException {
		logger.debug("exists, path= " + path);
		return conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Boolean>() {
			public Boolean run() throws IOException {
				return conf.getFileSystem().exists(new Path(path));
			}
		});	
	}
	
	/**
	 * Package-level variant of exists that takes an already built Path.
	 */
	boolean doesPathExist(final Path path) throws IOException, InterruptedException {
		logger.debug("doesPathExist, path= " + path);
		return conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Boolean>() {
			public Boolean run() throws IOException {
				return conf.getFileSystem().exists(path);
			}
		});	
	}
	
	/**
	 * Checks that the source exists first, then, if FileSystem.rename returns false, probes the
	 * filesystem to pick a message: the target exists, the target's parent is missing, or a
	 * generic failure.
	 */
	public void rename(final String oldName, final String newName) throws IOException, InterruptedException, Exception {
		try {
			logger.debug("rename, oldName= " + oldName + ", newName= " + newName);
			conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Object>() {
				public Object run() throws IOException, DFHDFSException {
					Path oldPath = new Path(oldName);
					if (!conf.getFileSystem().exists(oldPath))
						throw new DFHDFSException(MessageFormat.format(bundle.getString("DFHDFS.RenameSourceDoesNotExist.fmt.txt"), oldName));
					Path newPath = new Path(newName);
					boolean success = conf.getFileSystem().rename(oldPath,newPath);
					if (!success) {
						if (conf.getFileSystem().exists(newPath)) {
							throw new IOException(MessageFormat.format(bundle.getString("DFHDFS.RenameTargetExists.fmt.txt"), newName));
						}
						else if ((newPath.getParent() != null) && (!conf.getFileSystem().exists(newPath.getParent()))) {
							throw new IOException(MessageFormat.format(bundle.getString("DFHDFS.RenameTargetDirectoryDoesNotExist.fmt.txt"), newPath.getParent().toString()));
						}
						else {
							throw new IOException(MessageFormat.format(bundle.getString("DFHDFS.RenameFailed.fmt.txt"), newName));
						}
					}
					return null;
				}
			});
		}
		catch (UndeclaredThrowableException e) {
			if ((e.getUndeclaredThrowable() != null) && (e.getUndeclaredThrowable() instanceof PrivilegedActionException) && (((PrivilegedActionException)e.getUndeclaredThrowable()).getException() != null)) {
				logger.error(((PrivilegedActionException)e.getUndeclaredThrowable()).getException());
				throw ((PrivilegedActionException)e.getUndeclaredThrowable()).getException();
			}
			else if (e.getUndeclaredThrowable() instanceof Exception) {
				// Hadoop 3's doAs hands the DFHDFSException on unwrapped, as the undeclared throwable.
				logger.error(e.getUndeclaredThrowable());
				throw (Exception)e.getUndeclaredThrowable();
			}
		}
		
	}
	
	/**
	 * Opens an existing file for appending; the caller owns the returned stream.
	 */
	public OutputStream append(final String fileName, final int bufferSize) throws IOException,
			InterruptedException {
		logger.debug("append, fileName= " + fileName);
		return conf.getHadoopUser().doAs(
				new PrivilegedExceptionAction<OutputStream>() {
					public OutputStream run() throws IOException {
						return conf.getFileSystem().append(
								new Path(fileName), bufferSize);
					}
				});
	}

	/**
	 * mkdirs also creates any missing parent directories; the result is the value
	 * FileSystem.mkdirs reports.
	 */
	public boolean mkdir(final String directoryName) throws IOException,
			InterruptedException {
		logger.debug("mkdir, directoryName= " + directoryName);
		return conf.getHadoopUser().doAs(
				new PrivilegedExceptionAction<Boolean>() {
					public Boolean run() throws IOException {
						return conf.getFileSystem().mkdirs(
								new Path(directoryName));
					}
				});
	}

}
