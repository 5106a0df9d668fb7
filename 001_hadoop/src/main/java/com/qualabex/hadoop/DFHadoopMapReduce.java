package com.qualabex.hadoop;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.security.auth.login.LoginException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.RawComparator;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputFormat;
import org.apache.hadoop.mapred.Partitioner;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.VersionInfo;

public class DFHadoopMapReduce extends AbstractHadoopJobSubmitter implements IHadoopJobSubmitter {
	/**
	 * The bundle name is derived from this class's package, giving
	 * "com.qualabex.hadoop.Resources".
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle(
			DFHadoopMapReduce.class.getName().substring(0,
					DFHadoopMapReduce.class.getName().lastIndexOf('.')) + ".Resources");

	// various class names that can be used for running the MapReduce job
	private List<String> mapReduceJars;

	private String mapClass;
	private String reduceClass;
	private String combineClass;

	private String mOutputKeyClass;
	private String mOutputValueClass;

	private List<Path> m_lstPathInput;
	private Path m_pathOutput;

	private String mGroupingComparatorClass;
	private String mInputFormatClass;
	private String mMapOutputKeyClass;
	private String mMapOutputValueClass;
	private int mNumReduceTasks;
	/**
	 * Set by setNumberOfReduceTasks, so that an explicit 0 can be told apart from the unset
	 * default.
	 */
	private boolean numReducersSet = false;
	private String mOutputFormatClass;
	private String mPartitionerClass;
	private String mSortComparatorClass;
	private String mWorkingDirectory;

	private long m_endTime;
	private long m_startTime;

	/**
	 * Create a DFHadoopMapReduce job for the specified configuration.
	 * 
	 * @param configuration
	 *            the configuration for the job
	 */
	public DFHadoopMapReduce(DFConfiguration configuration) {
		super(configuration);

		// initialize
		mapReduceJars = new ArrayList<String>();
		m_lstPathInput = new ArrayList<Path>();
		// -1 marks a time not yet recorded. getCompletionText checks this.
		m_endTime = -1;
		m_startTime = -1;
	}

	public void setGroupingComparatorClass(String comparatorClass) {
		mGroupingComparatorClass = comparatorClass;
	}

	public void setInputFormatClass(String inputFormatClass) {
		mInputFormatClass = inputFormatClass;
	}

	public void setMapOutputKeyClass(String outputKeyClass) {
		mMapOutputKeyClass = outputKeyClass;
	}

	public void setMapOutputValueClass(String outputValueClass) {
		mMapOutputValueClass = outputValueClass;
	}

	public void setNumberOfReduceTasks(int numberofReduceTasks) {
		mNumReduceTasks = numberofReduceTasks;
		numReducersSet = true;
	}

	public void setOutputFormatClass(String outputFormatClass) {
		mOutputFormatClass = outputFormatClass;
	}

	public void setPartitionerClass(String partitionerClass) {
		mPartitionerClass = partitionerClass;
	}

	public void setSortComparatorClass(String sortComparatorClass) {
		mSortComparatorClass = sortComparatorClass;
	}

	public void setWorkingDirectory(String workingDirectory) {
		mWorkingDirectory = workingDirectory;
	}

	/**
	 * Adds the specified job file to the list of jar or class files for Hadoop to use for the job.
	 * 
	 * @param jarfile
	 *            the jar or class file to add
	 * @throws MalformedURLException
	 */
	public void addMapReduceJar(String jarfile) throws MalformedURLException {
		// Null and empty names are ignored.
		if (jarfile != null && jarfile.length() > 0) {
			mapReduceJars.add(jarfile);
		}
	}

	/**
	 * Removes this class or jar file from mapreduce job to perform.
	 * 
	 * @param jar
	 *            a qualified name of the class or jar file
	 */
	public void removeMapReduceJar(String jar) {
		// List.remove drops only the first match. Adding the same jar twice leaves one copy after
		// a single removal.
		if (mapReduceJars.contains(jar)) {
			mapReduceJars.remove(jar);
		}
	}

	/**
	 * Clears all Jar or class files
	 * 
	 * 
	 */
	public void clearMapReduceJars() {
		mapReduceJars.clear();
	}

	/**
	 * Gets all the Jar or class files added for the MapReduce job
	 * 
	 */
	public List<String> getMapReduceJars() {
		// This returns the live list, so changes made by the caller alter the jars used by the
		// next run.
		return mapReduceJars;
	}

	/**
	 * Sets the map class for the Hadoop Job.
	 * 
	 * @param mapClass
	 *            the qualified name of the class
	 */
	public void setMapClass(String mapClass) {
		this.mapClass = mapClass;
	}

	/**
	 * Sets the reduce class for the Hadoop job
	 * 
	 * @param reduceClass
	 *            the qualified name of the class
	 */
	public void setReduceClass(String reduceClass) {
		this.reduceClass = reduceClass;
	}

	/**
	 * Sets the combine class for the Hadoop job.
	 * 
	 * @param combineClass
	 *            the qualified name of the class
	 */
	public void setCombineClass(String combineClass) {
		this.combineClass = combineClass;
	}

	/**
	 * Adds an input path for HDFS.
	 * 
	 * @param inputPath
	 *            the file path to add
	 */
	public void addInputPath(String inputPath) {
		m_lstPathInput.add(new Path(inputPath));
	}

	/**
	 * Sets the output path for HDFS.
	 * 
	 * @param outputPath
	 *            the output path
	 */
	public void setOutputPath(String outputPath) {
		m_pathOutput = new Path(outputPath);
	}

	/**
	 * Stops the job.
	 */
	@Override
	public void stopJob() throws IOException, InterruptedException {
		// Only a job created by runMapReduce can be killed. Before that, this does nothing.
		if (runningJob != null) {
			runningJob.killJob();
		}

	}

	public void setOutputKeyClass(String outputKeyClass) {
		mOutputKeyClass = outputKeyClass;
	}

	public void setOutputValueClass(String outputValueClass) {
		mOutputValueClass = outputValueClass;
	}

	@Override
	public String getDefaultJobName() {
		return bundle.getString("MapReduce.DefaultJobName.txt");
	}

	public void runMapReduce(final boolean deleteOutput) throws IOException, ClassNotFoundException, InterruptedException,
			Exception, LoginException, PrivilegedActionException {
		// Times are reset to -1, meaning not recorded, so a rerun never reports the previous run's
		// times.
		m_startTime = -1;
		m_endTime = -1;
		final DFConfiguration configuration = getConfiguration();

		configuration.setupEnvironment();
		try {
			configuration.getHadoopUser().doAs(new PrivilegedExceptionAction<Object>() {
				@Override
				public Object run() throws IOException, LoginException, PrivilegedActionException, ClassNotFoundException,
						InterruptedException, URISyntaxException {

					List<URL> urls = new ArrayList<URL>();
					List<String> jars = getMapReduceJars();

					// create the class loader
					String classpath = configuration.getValue("tmpjars");
					// Each jar is appended to any existing tmpjars value as a file URI, comma
					// separated. For example, an existing "a.jar" plus "/x/m.jar" gives
					// "a.jar,file:/x/m.jar". Relative paths resolve against the process working
					// directory.
					for (String url : jars) {
						String uri = new File(url).toURI().toString();
						if ((classpath != null) && (classpath.length() > 0)) {
							classpath = classpath + "," + uri;
						} else {
							classpath = uri;
						}
						urls.add(new File(url).toURI().toURL());
					}

					// With no jars and no prior tmpjars value, the key is left unset rather than
					// written empty.
					if (classpath != null) {
						configuration.setKeyValue("tmpjars", classpath);
					}

					// delete the output file if specified
					if (deleteOutput) {
						DFHDFS hdfs = new DFHDFS(configuration);
						if (hdfs.doesPathExist(m_pathOutput)) {
							hdfs.deletePath(m_pathOutput);
						}
					}

					ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

					// The jar loader uses the current context loader as its parent, so Hadoop
					// classes still resolve there. It stays installed as the thread's context
					// loader after this action returns.
					if (urls != null && !urls.isEmpty()) {
						classLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]), classLoader);
						Thread.currentThread().setContextClassLoader(classLoader);
					}

					// first create the job
					runningJob = new Job(configuration.getHadoopConfiguration());
					runningJob.setJobName(getDesiredJobName());

					// Null or empty class names are skipped, so the job keeps Hadoop's defaults
					// for those settings. A name that cannot be loaded raises
					// ClassNotFoundException before submission.
					if (mapClass != null && mapClass.length() > 0) {
						setMapperClass(runningJob, classLoader.loadClass(mapClass));
					}
					if (combineClass != null && combineClass.length() > 0) {
						setCombinerClass(runningJob, classLoader.loadClass(combineClass));
					}
					if (reduceClass != null && reduceClass.length() > 0) {
						setReducerClass(runningJob, classLoader.loadClass(reduceClass));
					}
					if (mOutputKeyClass != null && mOutputKeyClass.length() > 0) {
						runningJob.setOutputKeyClass(classLoader.loadClass(mOutputKeyClass));
					}

					if (mOutputValueClass != null && mOutputValueClass.length() > 0) {
						runningJob.setOutputValueClass(classLoader.loadClass(mOutputValueClass));
					}

					if (mGroupingComparatorClass != null && mGroupingComparatorClass.length() > 0) {
						runningJob.setGroupingComparatorClass(classLoader.loadClass(mGroupingComparatorClass).asSubclass(RawComparator.class));
					}
					if (mInputFormatClass != null && mInputFormatClass.length() > 0) {
						setInputFormat(runningJob, classLoader.loadClass(mInputFormatClass));
					}

					if (mMapOutputKeyClass != null && mMapOutputKeyClass.length() > 0) {
						runningJob.setMapOutputKeyClass(classLoader.loadClass(mMapOutputKeyClass));
					}
					if (mMapOutputValueClass != null && mMapOutputValueClass.length() > 0) {
						runningJob.setMapOutputValueClass(classLoader.loadClass(mMapOutputValueClass));
					}
					// The flag separates an explicit value, including 0 for a map-only job, from
					// never having been set, which leaves the Hadoop default.
					if (numReducersSet) {
						runningJob.setNumReduceTasks(mNumReduceTasks);
					}
					if (mMapOutputValueClass != null && mMapOutputValueClass.length() > 0) {
						runningJob.setMapOutputValueClass(classLoader.loadClass(mMapOutputValueClass));
					}
					if (mOutputFormatClass != null && mOutputFormatClass.length() > 0) {
						setOutputFormat(runningJob, classLoader.loadClass(mOutputFormatClass));
					}
					if (mPartitionerClass != null && mPartitionerClass.length() > 0) {
						setPartitionerClass(runningJob, classLoader.loadClass(mPartitionerClass));
					}
					if (mSortComparatorClass != null && mSortComparatorClass.length() > 0) {
						runningJob.setSortComparatorClass(classLoader.loadClass(mSortComparatorClass).asSubclass(RawComparator.class));
					}
					if (mWorkingDirectory != null && mWorkingDirectory.length() > 0) {
						runningJob.setWorkingDirectory(new Path(mWorkingDirectory));
					}

					// add all of the input paths
					for (int i = 0; i < m_lstPathInput.size(); i++) {
						FileInputFormat.addInputPath(runningJob, m_lstPathInput.get(i));
					}

					// add the output path
					FileOutputFormat.setOutputPath(runningJob, m_pathOutput);

					// The start time is taken just before submission. m_startTime stays -1 if
					// anything earlier throws.
					m_startTime = System.currentTimeMillis();
					runningJob.submit();

					// record the initial status of the submitted job
					DFJobStatus status = new DFJobStatus(runningJob.getJobID().toString());
					status.setName(runningJob.getJobName());
					status.setComplete(runningJob.isComplete());
					status.setSuccessful(runningJob.isSuccessful());

					addStatus(status);
					return null;
				}

			});
		} catch (UndeclaredThrowableException ute) {
			// doAs surfaces a checked exception other than IOException and InterruptedException
			// inside an UndeclaredThrowableException: as the undeclared throwable itself (Hadoop 3)
			// or wrapped in a PrivilegedActionException, which is unwrapped. Either way callers see
			// the original ClassNotFoundException or similar.
			if (ute.getUndeclaredThrowable() != null
					&& ute.getUndeclaredThrowable() instanceof PrivilegedActionException
					&& ((PrivilegedActionException) ute.getUndeclaredThrowable()).getException() != null) {
				throw ((PrivilegedActionException) ute.getUndeclaredThrowable()).getException();
			} else if (ute.getUndeclaredThrowable() instanceof Exception) {
				throw (Exception) ute.getUndeclaredThrowable();
			}
		}
	}

	@Override
	public boolean isSuccessful() throws IOException, InterruptedException {
		// Returns false both before submission and while the job is still running.
		if (runningJob != null && runningJob.isComplete()) {
			return runningJob.isSuccessful();
		}
		return false;
	}

	@Override
	public boolean isComplete() throws IOException, InterruptedException {
		if (runningJob != null) {
			return runningJob.isComplete();
		}
		return false;
	}

	/**
	 * Blocks the current running thread until the job completes.
	 * 
	 * @return true or false whether or not the job was successful
	 * @throws IOException
	 * @throws InterruptedException
	 */
	@Override
	public boolean waitForCompletion() throws IOException, InterruptedException {

		if (runningJob == null)
		// There is no running job to wait for.
		{
			return false;
		}

		// Waiting is skipped when the job has already completed.
		if (!runningJob.isComplete()) {
			try {
				// Non-verbose, so job progress is not printed to the console.
				runningJob.waitForCompletion(false);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		// The end time is taken when this call returns, not when the job finished. If the job was
		// already complete, this is simply the current time.
		m_endTime = System.currentTimeMillis();
		// Update the Job Status
		DFJobStatus status = getStatus();
		// A new status is recorded when none, or more than one, is held.
		if (status == null) {
			status = new DFJobStatus(runningJob.getJobID().toString());
			addStatus(status);
		}

		status.setComplete(runningJob.isComplete());
		status.setSuccessful(runningJob.isSuccessful());

		return runningJob.isSuccessful();
	}

	@Override
	public Object[] getCompletionText() throws IOException, InterruptedException {
		List<String> lines = new ArrayList<String>();
		try {
			if (isSuccessful()) {
				String line0 = DFHadoopUtil.TXT_HADOOP_VERSION + "\t\t" + DFHadoopUtil.TXT_USER;
				String line1 = VersionInfo.getVersion() + "\t\t" + getConfiguration().getHadoopUser().getUserName()
						+ "\t";
				String header = DFHadoopUtil.TXT_STARTED_AT;
				// The finish column appears only once waitForCompletion has set m_endTime.
				if (m_endTime > -1) {
					header += "\t\t\t" + DFHadoopUtil.TXT_FINISHED_AT;
				}
				String headerValue = DATE_FORMAT.format(new Date(m_startTime));
				if (m_endTime > -1) {
					headerValue += "\t" + DATE_FORMAT.format(new Date(m_endTime));
				}

				lines.add(line0);
				lines.add(line1);
				// Null entries separate the version block from the timing block.
				lines.add(null);
				lines.add(header);
				lines.add(headerValue);
				lines.add(null);
			} else {
				String jobID = runningJob.getJobID().toString();
				String errorMsg = MessageFormat.format(bundle.getString("Job.Failed.Message.txt"), jobID,
						runningJob.getTrackingURL());
				lines.add(errorMsg);
			}

		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return lines.toArray();
	}

	private DFJobStatus getStatus() {
		DFJobStatus[] s = getJobStatus();
		// Returns null unless exactly one status is recorded.
		if (s != null && s.length == 1) {
			return s[0];
		}
		return null;
	}

	/**
	 * Old-API classes are stored under the raw configuration key because Job.setMapperClass
	 * accepts only the new API. The old API is checked first, so a class implementing both takes
	 * that path. Any other class raises RuntimeException.
	 */
	private void setMapperClass(Job theJob, Class theClass) {
		if (Mapper.class.isAssignableFrom(theClass)) {
			theJob.getConfiguration().set("mapred.mapper.class", theClass.getName());
		} else if (org.apache.hadoop.mapreduce.Mapper.class.isAssignableFrom(theClass)) {
			theJob.setMapperClass(theClass);
		} else {
			throw new RuntimeException(theClass + " is not a valid Mapper class.");
		}
	}

	private void setPartitionerClass(Job theJob, Class theClass) {
		if (Partitioner.class.isAssignableFrom(theClass)) {
			theJob.getConfiguration().set("mapred.partitioner.class", theClass.getName());
		} else if (org.apache.hadoop.mapreduce.Partitioner.class.isAssignableFrom(theClass)) {
			theJob.setPartitionerClass(theClass);
		} else {
			throw new RuntimeException(theClass + " is not a valid Partitioner class.");
		}
	}

	/**
	 * A combiner is a Reducer in both APIs, so the same two type checks apply.
	 */
	private void setCombinerClass(Job theJob, Class theClass) {
		if (Reducer.class.isAssignableFrom(theClass)) {
			theJob.getConfiguration().set("mapred.combiner.class", theClass.getName());
		} else if (org.apache.hadoop.mapreduce.Reducer.class.isAssignableFrom(theClass)) {
			theJob.setCombinerClass(theClass);
		} else {
			throw new RuntimeException(theClass + " is not a valid Combiner class.");
		}
	}

	/*
	 * Check the Reducer class we got in the map and set it to the job.
	 * Following both the old and new MapReduce API
	 */
	private void setReducerClass(Job theJob, Class theClass) {
		if (Reducer.class.isAssignableFrom(theClass)) {
			theJob.getConfiguration().set("mapred.reducer.class", theClass.getName());
		} else if (org.apache.hadoop.mapreduce.Reducer.class.isAssignableFrom(theClass)) {
			theJob.setReducerClass(theClass);
		} else {
			throw new RuntimeException(theClass + " is not a valid Reducer class.");
		}
	}

	/*
	 * Check the InputFormatClass we got in the map and set it to the job.
	 * Following both the old and new MapReduce API
	 */
	private void setInputFormat(Job theJob, Class theClass) {
		if (InputFormat.class.isAssignableFrom(theClass)) {
			theJob.getConfiguration().set("mapred.input.format.class", theClass.getName());
		} else if (org.apache.hadoop.mapreduce.InputFormat.class.isAssignableFrom(theClass)) {
			theJob.setInputFormatClass(theClass);
		} else {
			throw new RuntimeException(theClass + " is not a valid InputFormat class.");
		}
	}

	/*
	 * Check the OutputFormat we got in the map and set it to the job.
	 * Following both the old and new MapReduce API
	 */
	private void setOutputFormat(Job theJob, Class theClass) {
		if (OutputFormat.class.isAssignableFrom(theClass)) {
			theJob.getConfiguration().set("mapred.output.format.class", theClass.getName());
		} else if (org.apache.hadoop.mapreduce.OutputFormat.class.isAssignableFrom(theClass)) {
			theJob.setOutputFormatClass(theClass);
		} else {
			throw new RuntimeException(theClass + " is not a valid OutPutFormat class.");
		}
	}
}
