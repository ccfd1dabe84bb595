/*
 * Scans one resource. If it is a BasicScannableFile backed by a directory, a FileTreeWalker visits
 * the tree breadth first, and each regular file becomes a scannable file through the context's
 * file factory and goes to scanFile; any other resource goes to scanFile directly. scanFile hands
 * the resource to a more specific scanner from the scanner factory, then executes its policy.
 */
package com.peltara.scan.filesystem;

import com.peltara.scan.IPolicy;
import com.peltara.scan.IScanContext;
import com.peltara.scan.IScannableResource;
import com.peltara.scan.IScanner;
import com.peltara.scan.ScannerException;
import com.peltara.scan.file.BasicScannableFile;
import com.peltara.scan.file.IScannableFile;
import com.peltara.utils.IOUtils;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSystemScanner implements IScanner {

	/* Statistics tracking */
	public static int fileCount = 0;
	/**
	 * These totals are shared by all instances and threads. They are updated together under the
	 * class lock, and only for files whose scan did not throw ScannerException.
	 */
	public static long fileSizes = 0;
	public static long scanTimes = 0;

	protected IScannableResource resource;

	public static final Logger LOG = LoggerFactory.getLogger(FileSystemScanner.class);

	public FileSystemScanner(IScannableResource resource) {
		this.resource = resource;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.peltara.scan.IScanner#scan(com.peltara.scan.IScanContext)
	 */
	@Override
	public void scan(final IScanContext context) throws ScannerException {
		try {
			/* Tell the context we're beginning a scan */
			context.startingScanWith(this, resource, context);

			/* If we are a directory listing, we need to iterate */
			File directory = null;

			if (resource instanceof BasicScannableFile) {
				directory = ((BasicScannableFile) resource).getFile();
			}

			// A resource that is not a BasicScannableFile, or whose file is not a directory, is
			// scanned directly without any walking.
			if (directory == null || !directory.isDirectory()) {
				scanFile(resource, context);
				return;
			}

			/* Otherwise, we have to recurse */
			final BasicScannableFile bsf = (BasicScannableFile) resource;

			final FileTreeWalker walker = new FileTreeWalker();
			FileWalkListener listener = new FileWalkListener() {
				@Override
				public final void onFile(File file) throws IOException {
					long start = System.currentTimeMillis();
					IScannableFile scannableFile = null;
					try {
						String.format("Scanning %s: %d, %.2f", file.getAbsolutePath(), file.length(),
								(float) walker.directoryCount / walker.subdirectoryCount);
						// If one file's scan throws ScannerException, it is logged below and the
						// walker moves on to the next queued path.
						scannableFile = context.getFileFactory().forPath(file.getAbsolutePath());
						FileSystemScanner.this.scanFile(scannableFile, context);
						synchronized (FileSystemScanner.class) {
							FileSystemScanner.scanTimes += System.currentTimeMillis() - start;
							FileSystemScanner.fileSizes += file.length();
							FileSystemScanner.fileCount++;
						}
					} catch (ScannerException e) {
						LOG.error("While scanning " + scannableFile, e);
					} finally {
						IOUtils.closeQuietly(scannableFile);
					}
				}

				@Override
				public final void onDirectory() {
				}
			};
			walker.listeners.add(listener);
			try {
			    walker.walk(bsf.getFile());
			} catch (IOException e) {
			    throw new ScannerException("While scanning "+resource, e);
			}
		} finally {
		    // This runs on every exit path, including the early return for a single file, so each
		    // startingScanWith is matched by a finish.
		    context.finishedScanWith(this, resource, context);
		    if (resource instanceof IScannableFile) {
		        ((IScannableFile) resource).close();
		    }
		}
	}

	public void scanFile(IScannableResource resource, IScanContext context) throws ScannerException {
		IScanner scanner;

		if (resource == null)
			return;

		/* If we have something substantially more specific than THIS, we should eventually execute that. */
		scanner = context.getScannerFactory().forResource(resource);
		// A FileSystemScanner returned by the factory is not run, so directory handling is not
		// re-entered from here; any other scanner runs before the policy below.
		if (scanner != null && !(scanner instanceof FileSystemScanner)) {
			scanner.scan(context);
		}

		/* We should also be able to collect our policy */
		IPolicy policy = context.getPolicyFactory().forResource(resource);

		/* Evaluate the policy we received. */
		if (policy != null) {
			// The context's lock serializes policy execution across scans that share that context.
			synchronized (context.getPolicyExecutionLock()) {
				policy.execute(resource, context);

			}
		}
	}

	public void setResource(IScannableResource resource) {
		this.resource = resource;
	}
}
