/*
 * Runs background jobs whose state survives restarts by keeping them in an SQLite table JOB, one
 * row per job with its class name, name, state and saved Bundle. Job instances are built by
 * reflection from the stored class name and held in a weak-reference cache, so lookups by id
 * return the same object while someone still holds it. start() must run first because it creates
 * the thread pool; it then resumes every job stored as running. Job.start and resume persist the
 * new state and then submit the job to the pool. When run() ends, the job is stored as stopped and
 * waiters are woken. stop() signals the running jobs and waits up to 60 seconds for the pool to
 * finish.
 */
package com.talsafen.promtservicelib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Parcel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class JobManager 
{
	/**
	 * These values are written to the state column and compared against it.
	 */
	public static final int STATE_RUNNING = 1;
	public static final int STATE_STOPPED = 2;

	private Context context;
	private SQLiteDatabase database;
	private ExecutorService executor;
	/**
	 * Weak references keep the cache from holding jobs alive, and getJob skips any entry that has
	 * been cleared.
	 */
	private ArrayList<WeakReference<Job>> jobCache;

	public JobManager(Context context) 
	{
		this.context = context;

		DBHelper dbHelper = new DBHelper(this.context);

		try 
		{
			database = dbHelper.getWritableDatabase();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			try 
			{
				// Falls back to a read-only database when no writable one can be opened; if that
				// fails too, database stays null.
				database = dbHelper.getReadableDatabase();
			} 
			catch (Exception e1) 
			{
				e1.printStackTrace();
			}
		}

		jobCache = new ArrayList<WeakReference<Job>>();
	}

	public void start() 
	{
		// startJob and resumeJob submit to this executor, so they depend on this call having run
		// first.
		this.executor = Executors.newFixedThreadPool(5);

		ArrayList<JobRecord> jobList = this.queryJobs();

		for (JobRecord jobRecord : jobList) 
		{
			// Only rows in state 1 are resumed, so a row saved as stopped (2) stays idle until
			// something starts it.
			if (jobRecord.state == STATE_RUNNING) 
			{
				Job job = getJob(jobRecord.id);
				if (job != null) 
				{
					job.resume();
				}
			}
		}
	}

	public void stop() 
	{
		try 
		{
			// The database monitor is reentrant, so queryJobs and getJob can lock it again inside
			// this block.
			synchronized (this.database) 
			{
				ArrayList<Job> liveJobList = new ArrayList<Job>();

				ArrayList<JobRecord> jobList = this.queryJobs();
				for (JobRecord jobRecord : jobList) 
				{
					if (jobRecord.state == STATE_RUNNING) 
					{
						// getJob can return null when the class cannot be instantiated, which is
						// why the loop below checks for null.
						liveJobList.add(this.getJob(jobRecord.id));
					}
				}

				for (Job job : liveJobList) 
				{
					if (job != null)
					{
						job.stop();
					}
				}
			}

			this.executor.shutdown();

			// shutdown lets jobs already submitted finish. Any exception, including an interrupted
			// wait, is ignored.
			this.executor.awaitTermination(60, TimeUnit.SECONDS);
		} 
		catch (Exception e) 
		{

		}
	}

	/**
	 * Returns the first record whose class and name both match. AUTOINCREMENT ids start at 1, so
	 * an id of 0 means no match and a new job is created; for example, asking for ("X","sync")
	 * with no such row inserts a new stopped row.
	 */
	public Job getJob(String className, String jobName) 
	{
		int id = 0;

		ArrayList<JobRecord> jobList = queryJobs();

		for (JobRecord record : jobList) 
		{
			if (record.className.equals(className)) 
			{
				if (record.jobName.equals(jobName)) 
				{
					id = record.id;
					break;
				}
			}
		}

		return (id != 0) ? getJob(id) : createJob(className, jobName);
	}

	/**
	 * Checks the cache first so one id maps to one live object. Otherwise it rebuilds the job from
	 * its row and restores the blob. Returns null if the row is missing or construction fails.
	 */
	public Job getJob(int id) 
	{
		Job job = null;

		try 
		{
			for (WeakReference<Job> jobItem : jobCache) 
			{
				if (jobItem.get() != null) {
					if (jobItem.get().id == id) 
					{
						return jobItem.get();
					}
				}
			}

			JobRecord jobRecord = queryJob(id);

			if (jobRecord != null) 
			{
				job = makeJob(jobRecord);
				if (job != null) 
				{
					this.jobCache.add(new WeakReference<Job>(job));
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}

		return job;
	}

	public Job createJob(String className) 
	{
		return createJob(className, "");
	}

	public Job createJob(String className, String jobName) 
	{
		Job job = null;

		try 
		{
			JobRecord record = new JobRecord();
			record.className = className;
			record.jobName = jobName;
			// New rows start stopped with a null blob, and the row id from the insert becomes the
			// job's id.
			record.state = STATE_STOPPED;

			record.id = dbInsert(record);

			job = makeJob(record);

			this.jobCache.add(new WeakReference<Job>(job));
		} 
		catch (Exception e) 
		{
			job = null;
		}

		return job;
	}

	/**
	 * State and the latest save() blob are persisted before the job is submitted, so a restart
	 * after this point resumes it.
	 */
	protected void startJob(Job job) 
	{
		JobRecord record = queryJob(job.id);
		record.blob = job.save();
		record.state = STATE_RUNNING;
		dbUpdate(record);

		executor.execute(job);
	}

	protected void stopJob(Job job) 
	{
		JobRecord record = queryJob(job.id);
		record.blob = job.save();
		record.state = STATE_STOPPED;
		dbUpdate(record);
	}

	/**
	 * Unlike startJob, this keeps the stored blob and does not call save().
	 */
	protected void resumeJob(Job job) 
	{
		JobRecord record = queryJob(job.id);
		record.state = STATE_RUNNING;
		dbUpdate(record);

		executor.execute(job);
	}

	/**
	 * Used by checkPoint to persist progress without changing the state.
	 */
	protected void updateJob(Job job) 
	{
		JobRecord record = queryJob(job.id);
		record.blob = job.save();
		dbUpdate(record);
	}

	/**
	 * State is read from the database on each call and is not cached in memory.
	 */
	protected int getJobState(int id) 
	{
		JobRecord jobRecord = queryJob(id);

		return jobRecord.state;
	}

	JobRecord queryJob(int id) 
	{
		synchronized (database) 
		{
			JobRecord record = null;

			Cursor cursor = database.rawQuery(
					"SELECT _id, class, name, state, blob from JOB where _id=?;",
					new String[] { String.valueOf(id) });

			// On an empty result moveToFirst leaves the cursor after the last row, so null is
			// returned.
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) 
			{
				record = readJobRecord(cursor);
			}
			cursor.close();

			return record;
		}
	}

	ArrayList<JobRecord> queryJobs() 
	{
		synchronized (database) 
		{
			ArrayList<JobRecord> jobList = new ArrayList<JobRecord>();

			Cursor cursor = database.rawQuery(
					"SELECT _id, class, name, state, blob from JOB;",
					new String[0]);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) 
			{
				jobList.add(readJobRecord(cursor));
				cursor.moveToNext();
			}
			cursor.close();

			return jobList;
		}
	}

	int dbInsert(JobRecord record) 
	{
		synchronized (database) 
		{
			ContentValues values = new ContentValues();
			values.put("class", record.className);
			values.put("name", record.jobName);
			values.put("state", Integer.valueOf(record.state));
			values.putNull("blob");

			// The long row id is narrowed to int to match the job id.
			return (int) database.insert("JOB", null, values);
		}
	}

	void dbUpdate(JobRecord record) 
	{
		synchronized (database) 
		{
			ContentValues values = new ContentValues();
			values.put("class", record.className);
			values.put("name", record.jobName);
			values.put("state", Integer.valueOf(record.state));

			if (record.blob == null) 
			{
				values.putNull("blob");
			} 
			else 
			{
				// Serialize the saved bundle into a byte blob
				Parcel parcel = Parcel.obtain();
				// The bundle is flattened through a Parcel into bytes, and readJobRecord reverses
				// this.
				parcel.writeBundle(record.blob);
				parcel.setDataPosition(0);
				values.put("blob", parcel.marshall());
				parcel.recycle();
			}

			database.update("JOB", values, "_id = ?",
					new String[] { String.valueOf(record.id) });
		}
	}

	JobRecord readJobRecord(Cursor cursor) 
	{
		JobRecord record = new JobRecord();
		record.id = cursor.getInt(0);
		record.className = cursor.getString(1);
		record.jobName = cursor.getString(2);
		record.state = cursor.getInt(3);

		if (!cursor.isNull(4)) 
		{
			byte[] blob = cursor.getBlob(4);
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(blob, 0, blob.length);
			// Rewinds so readBundle starts at the beginning of the unmarshalled bytes.
			parcel.setDataPosition(0);
			record.blob = parcel.readBundle();
			parcel.recycle();
		}

		return record;
	}

	/**
	 * The stored class must declare a constructor taking (int, JobManager), as Job does.
	 * Reflection failures are printed and null is returned.
	 */
	Job makeJob(JobRecord record) 
	{
		Job job = null;

		try 
		{
			// Instantiate the job subclass by its stored class name
			job = (Job) Class.forName(record.className)
					.getDeclaredConstructor(int.class, JobManager.class)
					.newInstance(record.id, this);

			if (record.blob != null) 
			{
				job.restore(record.blob);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return job;
	}

	class JobRecord 
	{
		public int id;
		public String className;
		public String jobName;
		public int state;
		public Bundle blob;
	}

	class DBHelper extends SQLiteOpenHelper
	{
		public DBHelper(Context context) 
		{
			super(context, "JobManagerDB", null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase database) 
		{

			// Column order matches the SELECT lists, so readJobRecord reads indices 0 to 4 as id,
			// class, name, state and blob.
			database.execSQL("CREATE TABLE JOB ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "class TEXT, " 
					+ "name TEXT, " 
					+ "state INTEGER, "
					+ "blob BLOB " + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) 
		{
			
		}
	}

	/**
	 * Subclasses put their work in doJob and keep their resumable progress through save and
	 * restore.
	 */
	public static class Job implements Runnable 
	{
		public static enum Reason 
		{
			EVENT, TIMEOUT
		}

		protected final Lock lock = new ReentrantLock();
		private JobManager manager;
		private int id;

		/**
		 * Volatile so a doJob loop polling getStopFlag sees a stop set from another thread.
		 */
		protected volatile boolean stopFlag;
		protected Condition stopCondition;
		private Condition stateStopedCondition;

		public Job(int id, JobManager manager) 
		{
			this.id = id;
			this.manager = manager;
			this.stopFlag = false;

			stopCondition = lock.newCondition();
			stateStopedCondition = lock.newCondition();
		}

		public void start() 
		{
			// Only start clears the flag; resume leaves it as it was.
			this.stopFlag = false;
			manager.startJob(this);
		}

		public void resume() 
		{
			manager.resumeJob(this);
		}

		public void stop() 
		{
			lock.lock();

			// Setting the flag under the same lock that sleep checks it under means a stop issued
			// before sleep makes sleep return EVENT at once.
			stopCondition.signalAll();
			stopFlag = true;

			lock.unlock();
		}

		public void waitForDone() throws InterruptedException 
		{
			lock.lock();

			try
			{
				// Loops on the persisted state, which run() sets to stopped before it signals this
				// condition.
				while (manager.getJobState(id) == STATE_RUNNING) 
				{
					stateStopedCondition.await();
				}
			}
			finally
			{
				lock.unlock();
			}
		}

		public boolean getStopFlag() 
		{
			return stopFlag;
		}

		public boolean isRunning() 
		{
			return manager.getJobState(id) == STATE_RUNNING;
		}

		protected void doJob() 
		{
		}

		protected Bundle save() 
		{
			return null;
		}

		protected void restore(Bundle savedData)
		{
		}

		protected void checkPoint()
		{
			manager.updateJob(this);
		}

		public Reason sleep(int seconds) throws InterruptedException 
		{
			Reason reason;

			lock.lock();

			try
			{
				if (stopFlag) 
				{
					reason = Reason.EVENT;
				}
				else 
				{
					// Returns EVENT if stop signals during the wait; for example, sleep(30) with
					// no stop returns TIMEOUT after about 30 seconds.
					if (stopCondition.await(seconds, TimeUnit.SECONDS)) 
					{
						reason = Reason.EVENT;
					} 
					else 
					{
						reason = Reason.TIMEOUT;
					}
				}
			} 
			finally 
			{
				lock.unlock();
			}

			return reason;
		}

		@Override
		public void run() 
		{
			doJob();

			// The stopped state is persisted and signalled under the lock, so a waitForDone caller
			// cannot read the state and then miss the signal.
			lock.lock();

			manager.stopJob(this);

			stateStopedCondition.signalAll();

			lock.unlock();
		}
	}
}
