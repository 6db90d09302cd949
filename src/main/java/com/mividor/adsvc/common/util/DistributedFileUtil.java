package com.mividor.adsvc.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Group of utility methods for publishing/retrieving distributed file.
 * Key idea is to write public file (read-only) and a ready.txt file with latest sequence number.
 * Clients can download files from a remote location.
 *
 */
public class DistributedFileUtil {
	public static final String READY_FILE = "ready.txt";
	private static final int DEFAULT_COPIES_TO_KEEP = 3;

	/**
	 * Writes new public files along with ready.txt
	 * 
	 * @param sourceFiles local files
	 * @param localPublishingArea local directory
	 * @param publicNamePrefixes public file name prefixes
	 * @param nCopiesToKeep previous copies of public files to keep
	 * @throws IOException
	 */
	public static void publishLocalFiles(String[] sourceFiles, 
					String localPublishingArea, 
					String[] publicNamePrefixes,
					int nCopiesToKeep) throws IOException {

		// Sequence is epoch seconds, and readers compare it numerically. Two publishes in the same
		// second reuse the same file names.
		String sequence = String.valueOf(System.currentTimeMillis()/1000);

		// publicNamePrefixes must have at least as many entries as sourceFiles.
		for (int i = 0; i < sourceFiles.length; i++) {
			copyLocalFile(sourceFiles[i], localPublishingArea, publicNamePrefixes[i], nCopiesToKeep, sequence);
		}
		
		// ready.txt is written last, so a reader only sees a sequence after every file with that
		// suffix has been copied.
		File readyFile = new File(localPublishingArea + "/" + READY_FILE);
		FileUtils.writeStringToFile(readyFile, sequence + "\n");
	}

	private static void copyLocalFile(String sourceFile, 
					String localPublishingArea, 
					String publicNamePrefix,
					int nCopiesToKeep,
					String sequence) throws IOException {

		File targetFile = new File(localPublishingArea, publicNamePrefix + "." + sequence);
		log("copying file " + sourceFile + " to " + targetFile.getPath());
		FileUtils.copyFile(new File(sourceFile), targetFile);
		
		// remove old files
		Collection<File> allCopies = FileUtils.listFiles(new File(localPublishingArea), 
				FileFilterUtils.prefixFileFilter(publicNamePrefix + "."), null);
		// The count includes the copy that was just written.
		if (allCopies.size() <= nCopiesToKeep) return;

		List<File> allCopiesList = new ArrayList<File>(allCopies);
		// The names differ only in their sequence suffix, so name order matches age while the
		// sequences have the same number of digits.
		Collections.sort(allCopiesList, new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		int i = 0;
		for (File file : allCopiesList) {
			// Deletes the oldest size minus n files and keeps the newest n. For example, 5 copies
			// with n = 3 deletes the first 2. With n at zero or below, every copy is removed.
			if (i >= allCopiesList.size() - nCopiesToKeep) break;
			file.delete();
			i++;
		}
	}
	
	/**
	 * Get contents of the public file, if it has a newer sequence
	 * 
	 * @param localPublishingArea
	 * @param publicNamePrefix
	 * @param destinationFile
	 * @throws IOException
	 */
	public static void getLocalFile(String localPublishingArea, 
			String publicNamePrefix,
			String destinationFile) throws IOException {

		
		String sequence = "";
		File readyFile = new File(localPublishingArea + "/" + READY_FILE);
		List<String> lines = FileUtils.readLines(readyFile);
		if (lines.size() >= 1) sequence = lines.get(0);

		if (StringUtils.isEmpty(sequence)) 
			throw new RuntimeException("getting empty sequence from " + READY_FILE);

		// The .ready copy records which sequence the destination holds. It is written after the
		// data file, so a failed data copy is retried on the next call.
		if (readyFileUpdated(sequence, destinationFile)) {
			File publicFile = new File(localPublishingArea, publicNamePrefix + "." + sequence);
			FileUtils.copyFile(publicFile, new File(destinationFile));
			FileUtils.copyFile(readyFile, new File(destinationFile + ".ready"));
			log("Succesfully copied public file " + publicFile.getPath() + " to " + destinationFile);
		}
		else {
			log("local file " + destinationFile + " is up to date");
		}
	}

	public static void getRemoteFile(String remotePublishingArea, 
			String publicNamePrefix,
			String destinationFile) throws IOException {
		
		InputStream readyIns = null;
		OutputStream localReadyFile = null;
		InputStream fileIns = null;
		OutputStream fileOuts = null;
		try {
			String readyUrl = remotePublishingArea + "/" + READY_FILE;
			readyIns = getHttpResponseStream(readyUrl);
			// An empty body gives a null sequence, which Long.parseLong rejects.
			String sequence = new BufferedReader(new InputStreamReader(readyIns)).readLine();
	
			if (readyFileUpdated(sequence, destinationFile)) {
				String fileUrl = remotePublishingArea + "/" + publicNamePrefix + "." + sequence;
				fileIns = getHttpResponseStream(fileUrl);
				log("Download remote public file " + fileUrl + " to " + destinationFile);
				fileOuts = new FileOutputStream(destinationFile);
				IOUtils.copy(fileIns, fileOuts);			
	
				// the ready stream was already consumed by the reader, so write the sequence read from it
				localReadyFile = new FileOutputStream(new File(destinationFile + ".ready"));
				IOUtils.write(sequence + "\n", localReadyFile);
				
				log("Succesfully copied from " + fileUrl + " to " + destinationFile);
			}
			else {
				log("local file " + destinationFile + " is up to date");
			}
		}
		finally {
			IOUtils.closeQuietly(readyIns);
			IOUtils.closeQuietly(localReadyFile);
			IOUtils.closeQuietly(fileIns);
			IOUtils.closeQuietly(fileOuts);
		}
	}
	
	/**
	 * Returns null when the response has no entity, and throws when the status is not 200 OK. The
	 * caller must close the returned stream.
	 */
	private static InputStream getHttpResponseStream(String url) throws IOException {
	      HttpGet httpget = new HttpGet(url);
	      HttpClient httpClient = new DefaultHttpClient();
	      HttpResponse response = httpClient.execute(httpget);
	      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
	    	  throw new IOException("Failed to get " + url + ": " + response.getStatusLine());
	      HttpEntity httpEntity = response.getEntity();
	      if (httpEntity != null) {
	    	  return httpEntity.getContent();
	      }
	      return null;
	}

	/**
	 * A missing local .ready file always counts as outdated. An unreadable one counts as sequence
	 * 0.
	 */
	private static boolean readyFileUpdated(String sequence, String destinationFile) {
		File localReadyFile = new File(destinationFile + ".ready");
		if (!localReadyFile.exists()) return true;
		String localSequence = "0";
		try {
			List<String> lines = FileUtils.readLines(localReadyFile);
			if (lines.size() >= 1) localSequence = lines.get(0);
		} catch (IOException e) {
		}
		return Long.parseLong(sequence) > Long.parseLong(localSequence);
	}

	public static void writeFileWithLock(String sourceFile, String publicFile) throws IOException {
		FileOutputStream pub = null;
		InputStream in = null;
		try {
			in = new FileInputStream(sourceFile);

			// The lock is taken on a separate channel to the same file. It only excludes other
			// callers that also take it, such as readFileWithLock. The public file is truncated
			// only once the lock is held.
			FileChannel ch = new RandomAccessFile(publicFile, "rw").getChannel();
			FileLock lock = null;
			try {
				lock = getFileLock(ch);
				pub = new FileOutputStream(publicFile);
				IOUtils.copy(in, pub);
			}
			finally {
				if (lock != null) lock.release();
				ch.close();
			}
			log("Succesfully write public file " + publicFile + " from " + sourceFile);
		}
		finally {
			IOUtils.closeQuietly(pub);
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Makes up to 5 tryLock attempts, sleeping 1 s after each failure, about 5 s in total before
	 * failing. An interrupt fails at once and keeps the thread's interrupt flag set.
	 */
	private static FileLock getFileLock(FileChannel ch) throws IOException {
		FileLock lock = null;
		int tries = 0;
		// try to get file lock. between tries sleeps for 1 sec
		while (tries < 5) {
			tries++;
			lock = ch.tryLock();
			if (lock != null) return lock;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		throw new IOException("Failed to get file lock.");
	}

	public static void readFileWithLock(String publicFile, String destinationFile) throws IOException {
		if (!publicFileUpdated(publicFile, destinationFile)) {
			log("no newer public file for " + destinationFile + " to retrieve.");
			return;
		}
		
		FileInputStream pub = null;
		OutputStream out = null;
		try {
			pub = new FileInputStream(publicFile);
			// Opened "rw" because the exclusive lock from tryLock needs a writable channel. The
			// destination is truncated only once the lock is held.
			FileChannel ch = new RandomAccessFile(publicFile, "rw").getChannel();
			FileLock lock = null;
			try {
				lock = getFileLock(ch);
				out = new FileOutputStream(destinationFile);
				IOUtils.copy(pub, out);
			}
			finally {
				if (lock != null) lock.release();
				ch.close();
			}
			log("Succesfully read public file " + publicFile + " to " + destinationFile);
		}
		finally {
			IOUtils.closeQuietly(pub);
			IOUtils.closeQuietly(out);
		}
	}
	
	/**
	 * A missing public file means there is nothing to copy. Freshness is judged by modification
	 * time only.
	 */
	private static boolean publicFileUpdated(String publicFile, String destinationFile) {
	      File pubFile = new File(publicFile);
	      File dstFile = new File(destinationFile);
	      if (!pubFile.exists()) return false;
	      if (!dstFile.exists()) return true;

	      return pubFile.lastModified() > dstFile.lastModified();
	}

	private static void log(String msg) {
		System.out.println(msg);
	}

	/**
	 * @param args
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {
		// readLock and writeLock need 3 args; the other methods need 4, with an optional fifth for
		// copies to keep. writeLock takes the public file first, then the source.
		if (args.length < 3) {
			printUsage();
			System.exit(1);
		}
		String method = args[0];
		if ("readLock".equals(method)) {
			readFileWithLock(args[1], args[2]);
			return;
		}
		if ("writeLock".equals(method)) {
			writeFileWithLock(args[2], args[1]);
			return;
		}
		if (args.length < 4) {
			printUsage();
			System.exit(1);
		}

		String publishingArea = args[1];
		String[] publicNamePrefixes = args[2].split(",");
		String[] localFiles = args[3].split(",");
		int nCopies = DEFAULT_COPIES_TO_KEEP;
		if (args.length >= 5) nCopies = Integer.parseInt(args[4]);

		if ("publishLocal".equals(method)) {
			publishLocalFiles(localFiles, publishingArea, publicNamePrefixes, nCopies);
		} else if ("getLocal".equals(method)) {
			// getLocal and getRemote use only the first prefix and the first file. An unknown
			// method name does nothing.
			getLocalFile(publishingArea, publicNamePrefixes[0], localFiles[0]);
		} else if ("getRemote".equals(method)) {
			getRemoteFile(publishingArea, publicNamePrefixes[0], localFiles[0]);
		}
	}

	private static void printUsage() {
		System.out.println("Usage: DistributedFileUtil <publishLocal|getLocal|getRemote> \\");
        System.out.println("        <publishingArea(remote http:// or local file> \\");
        System.out.println("        <publicNamePrefix(es), multiples seperated by comma> \\");
        System.out.println("        <destinationFile or sourceFile(s), multiples seperated by comma> \\");
        System.out.println("        <nCopiesToKeep (only for publishLocalFiles) \\");
        System.out.println("  OR ");
        System.out.println("Usage: DistributedFileUtil <readLock|writeLock> publicFile <destination|sourceFile>");
	}
}
