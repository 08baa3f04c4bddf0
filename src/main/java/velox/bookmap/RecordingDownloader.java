/*
 * Imports an instrument's data from a server into the historical data library by replaying
 * downloaded feed files through a chain of layers that ends in HistoryRecorder. download first
 * fetches the realtime file, whose X-File-Start header gives its start time. It then fetches, as a
 * tar archive, each interval that downloadedInfo returns between the block-aligned start and that
 * time. readRecording copies each payload to a temporary file and pulls it through the pipeline
 * via FileReplayProvider. Files handed to the pipeline's listener are collected in loadedFiles;
 * after a cancel they are dropped from the library list and marked for deletion on exit.
 */
package velox.bookmap;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.BoundedInputStream;
import org.apache.commons.io.FileUtils;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.layers.Layer1ApiRelay;
import velox.api.layer1.layers.utils.OrderBook;
import velox.config.beans.BmServerDataDownloadConfig;

public final class RecordingDownloader {
   private final HistoricalDataLibrary libraryManager;
   private final String serverUrl;
   private final File storageDir;
   private final long blockSize;
   private final int maxDepth;
   private final List<File> loadedFiles;
   /**
    * Temporary import files older than five minutes are treated as leftovers and deleted at the
    * start of download.
    */
   private static final long MAX_FILE_AGE_MS = TimeUnit.MINUTES.toMillis(5L);
   private static final Gson gson = new Gson();

   public RecordingDownloader(HistoricalDataLibrary libraryManager, String serverUrl, File storageDir, long blockSize, int maxDepth) {
      this.libraryManager = libraryManager;
      this.serverUrl = serverUrl;
      this.storageDir = storageDir;
      this.blockSize = blockSize;
      // fixed value; the constructor argument is not used
      this.maxDepth = 5;
      this.loadedFiles = new ArrayList<>();
   }

   /**
    * Synchronized, so imports through one downloader run one at a time; readRecording uses the
    * same monitor.
    */
   public final synchronized void download(InstrumentInfo instrumentInfo, long from, long to, HistoricalLoadState loadState, BmServerDataDownloadConfig downloadConfig) throws IOException {
      downloadConfig.purgeOldEntries(to);
      BmServerDataDownloadConfig.DownloadedInfo downloadedInfo = downloadConfig.getDownloadedInfo(instrumentInfo);
      File[] storedFiles = this.storageDir.listFiles();
      int fileCount = storedFiles.length;

      // remove stale temporary files left over from earlier imports
      for(int index = 0; index < fileCount; ++index) {
         File file = storedFiles[index];
         if (file.getName().startsWith("bm-feed-import") && file.getName().endsWith(".tmp") && file.lastModified() < System.currentTimeMillis() - MAX_FILE_AGE_MS) {
            file.delete();
         }
      }

      // Rounds from down to a multiple of blockSize; e.g. from 1_000_500 with blockSize 1_000
      // gives 1_000_000.
      long alignedFrom = from - from % this.blockSize;
      String encodedInfo;
      try {
         // The instrument is sent as URL-encoded JSON in the query string. UTF-8 is always
         // supported, so the checked exception is rethrown unchecked.
         encodedInfo = URLEncoder.encode(gson.toJson(instrumentInfo), "UTF-8");
      } catch (UnsupportedEncodingException e) {
         throw new RuntimeException(e);
      }

      URL url;
      try {
         url = new URL(this.serverUrl + "realtime/?instrument=" + encodedInfo);
      } catch (MalformedURLException e) {
         throw new RuntimeException(e);
      }

      HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
      InputStream downloadedStream = new BufferedInputStream(urlConnection.getInputStream());
      Throwable streamError = null;

      long fileStart;
      long blockStart;
      try {
         int httpCode;
         if ((httpCode = urlConnection.getResponseCode()) != 200) {
            throw new IOException((new StringBuilder()).append("Import failed, server returned ").append(httpCode).toString());
         }

         // Long.parseLong throws NumberFormatException if the header is absent or not a number,
         // which ends the import before any historical range is requested.
         fileStart = Long.parseLong(urlConnection.getHeaderField("X-File-Start"));
         RecordingDownloader.PipelineHandle pipeline = this.createPipeline(instrumentInfo);
         Throwable pipelineError = null;

         try {
            this.readRecording(downloadedStream, pipeline);
         } catch (Throwable t) {
            pipelineError = t;
            throw t;
         } finally {
            // A close error is added as suppressed to a failure already in flight instead of
            // replacing it. The same pattern wraps every stream and pipeline below.
            if (pipeline != null) {
               if (pipelineError != null) {
                  try {
                     pipeline.close();
                  } catch (Throwable closeError) {
                     pipelineError.addSuppressed(closeError);
                  }
               } else {
                  pipeline.close();
               }
            }

         }
      } catch (Throwable t) {
         streamError = t;
         throw t;
      } finally {
         if (downloadedStream != null) {
            if (streamError != null) {
               try {
                  downloadedStream.close();
               } catch (Throwable closeError) {
                  streamError.addSuppressed(closeError);
               }
            } else {
               downloadedStream.close();
            }
         }

      }

      // Historical ranges are requested only when the aligned start lies before the realtime
      // file's start.
      if (alignedFrom < fileStart) {
         Iterator<BmServerDataDownloadConfig.DownloadedInterval> intervalIterator = downloadedInfo.getDownloadIntervals(alignedFrom, fileStart).iterator();

         while(intervalIterator.hasNext()) {
            BmServerDataDownloadConfig.DownloadedInterval interval;
            blockStart = (interval = intervalIterator.next()).from;
            // Cancellation is checked before and after each range. A range cut short by a cancel
            // is not added to downloadedInfo, so it is not recorded as downloaded.
            if (loadState.cancelled) {
               break;
            }

            this.downloadRange(blockStart, interval.to, encodedInfo, instrumentInfo, loadState);
            if (loadState.cancelled) {
               break;
            }

            downloadedInfo.addInterval(interval);
            // Clearing after each recorded interval keeps that interval's files out of a later
            // rollback. A cancel removes only the files added since the last clear, which includes
            // those from the realtime step when no interval has finished yet.
            this.loadedFiles.clear();
         }
      }

      if (loadState.cancelled) {
         this.removeLoadedRecordings();
      }

   }

   /**
    * For each file in loadedFiles that still exists, removes the first library recording with the
    * same absolute path while holding the lock on library.recordings. The file is then marked for
    * deletion at JVM exit instead of being deleted at once.
    */
   private void removeLoadedRecordings() {
      Log.info("Removing loaded recording due to loading cancel...");
      Iterator<File> fileIterator = this.loadedFiles.iterator();

      while(fileIterator.hasNext()) {
         File file;
         if ((file = fileIterator.next()).exists()) {
            HistoricalDataLibrary library = this.libraryManager;
            if (file.exists()) {
               synchronized(library.recordings) {
                  InstrumentRecording foundRecording = null;
                  for (InstrumentRecording recording : library.recordings) {
                     if (recording.getFile().getAbsolutePath().equals(file.getAbsolutePath())) {
                        foundRecording = recording;
                        break;
                     }
                  }
                  if (foundRecording != null) {
                     library.recordings.remove(foundRecording);
                  }
               }
               file.deleteOnExit();
            }
         }
      }

   }

   /**
    * Fetches one historical range. Every archive entry is replayed through one pipeline shared by
    * the whole range, so TimeAdjustingRelay sees the entries in archive order as one continuous
    * feed.
    */
   private void downloadRange(long blockStart, long to, String encodedInfo, InstrumentInfo instrumentInfo, HistoricalLoadState loadState) throws IOException {
      HttpURLConnection urlConnection = this.openHistoricalConnection(blockStart, to, encodedInfo);
      InputStream downloadedStream = new BufferedInputStream(urlConnection.getInputStream());
      Throwable streamError = null;

      try {
         int httpCode;
         if ((httpCode = urlConnection.getResponseCode()) != 200) {
            throw new IOException((new StringBuilder()).append("Import failed, server returned ").append(httpCode).toString());
         }

         RecordingDownloader.PipelineHandle pipeline = this.createPipeline(instrumentInfo);
         Throwable pipelineError = null;

         try {
            try {
               // ArchiveStreamFactory detects the format from the stream's leading bytes, which
               // needs the mark support that BufferedInputStream provides. The cast requires tar,
               // and an undetectable format surfaces as ArchiveException wrapped in IOException.
               TarArchiveInputStream tarStream = (TarArchiveInputStream)(new ArchiveStreamFactory()).createArchiveInputStream(downloadedStream);
               Throwable tarError = null;

               try {
                  TarArchiveEntry entry;
                  while((entry = tarStream.getNextTarEntry()) != null) {
                     // after a cancel the remaining entries are skipped without being read
                     if (!loadState.cancelled) {
                        // Bounding the read to the entry size makes copyToFile stop at the end of
                        // this entry instead of running into the next tar header.
                        BoundedInputStream stream = new BoundedInputStream(tarStream, entry.getSize());
                        Throwable entryError = null;

                        try {
                           this.readRecording(stream, pipeline);
                        } catch (Throwable t) {
                           entryError = t;
                           throw t;
                        } finally {
                           if (stream != null) {
                              if (entryError != null) {
                                 try {
                                    stream.close();
                                 } catch (Throwable closeError) {
                                    entryError.addSuppressed(closeError);
                                 }
                              } else {
                                 stream.close();
                              }
                           }

                        }
                     }
                  }
               } catch (Throwable t) {
                  tarError = t;
                  throw t;
               } finally {
                  if (tarStream != null) {
                     if (tarError != null) {
                        try {
                           tarStream.close();
                        } catch (Throwable closeError) {
                           tarError.addSuppressed(closeError);
                        }
                     } else {
                        tarStream.close();
                     }
                  }

               }
            } catch (ArchiveException e) {
               throw new IOException(e);
            }
         } catch (Throwable t) {
            pipelineError = t;
            throw t;
         } finally {
            if (pipeline != null) {
               if (pipelineError != null) {
                  try {
                     pipeline.close();
                  } catch (Throwable closeError) {
                     pipelineError.addSuppressed(closeError);
                  }
               } else {
                  pipeline.close();
               }
            }

         }
      } catch (Throwable t) {
         streamError = t;
         throw t;
      } finally {
         if (downloadedStream != null) {
            if (streamError != null) {
               try {
                  downloadedStream.close();
               } catch (Throwable closeError) {
                  streamError.addSuppressed(closeError);
               }
            } else {
               downloadedStream.close();
            }
         }

      }
   }

   /**
    * Builds the historical query from the server URL, the encoded instrument and the from/to
    * bounds as decimal numbers. It only opens the connection; the request goes out when the caller
    * reads the stream or the response code.
    */
   private HttpURLConnection openHistoricalConnection(long blockStart, long to, String encodedInfo) throws IOException {
      URL url;
      try {
         url = new URL((new StringBuilder()).append(this.serverUrl).append("historical/?instrument=").append(encodedInfo).append("&from=").append(blockStart).append("&to=").append(to).toString());
      } catch (MalformedURLException e) {
         throw new RuntimeException(e);
      }

      return (HttpURLConnection)url.openConnection();
   }

   /**
    * Wraps layers outward from the relay in this order: TimeAdjustingRelay, ScalingLayer with the
    * instrument's pips and size multiplier under the "*" key, DuplicateDepthFilter, then
    * HistoryRecorder. provider ends up as the outermost layer, while relay keeps the innermost so
    * readRecording can attach it to each replay source.
    */
   private RecordingDownloader.PipelineHandle createPipeline(InstrumentInfo instrumentInfo) {
      Map<String, Double> sizeMultipliers = new HashMap<>();
      sizeMultipliers.put("*", Double.valueOf(instrumentInfo.sizeMultiplier));
      RecordingDownloader.PipelineHandle pipeline = new RecordingDownloader.PipelineHandle();
      pipeline.relay = new RecordingDownloader.ProviderRelay();
      pipeline.provider = pipeline.relay;
      pipeline.provider = new RecordingDownloader.TimeAdjustingRelay(pipeline.provider);
      pipeline.provider = new ScalingLayer(pipeline.provider, Collections.singletonMap("*", Double.valueOf(instrumentInfo.pips)), sizeMultipliers);
      pipeline.provider = new DuplicateDepthFilter(pipeline.provider, false, false);
      pipeline.provider = new HistoryRecorder(pipeline.provider, this.libraryManager, this.maxDepth, false);
      // The listener adds each file it is handed to loadedFiles under that list's lock, so a
      // cancel in download can roll those recordings back.
      pipeline.provider.sendUserMessage(new HistoryRecorder.FileListener((file) -> {
         synchronized(this.loadedFiles) {
            this.loadedFiles.add(file);
         }
      }));
      return pipeline;
   }

   /**
    * Copies the stream into a temporary file in storageDir, replays that file through the
    * pipeline, and deletes it afterwards even on failure. deleteOnExit covers the case where that
    * delete fails.
    */
   private synchronized void readRecording(InputStream stream, RecordingDownloader.PipelineHandle pipeline) throws IOException {
      File file = File.createTempFile("bm-feed-import", ".tmp", this.storageDir);
      file.deleteOnExit();

      try {
         FileUtils.copyToFile(stream, file);

         try {
            FileReplayProvider fileReplayProvider = new FileReplayProvider(file);
            Throwable replayError = null;

            try {
               // Attaching to a new replay provider on each call lets one pipeline consume several
               // files in sequence.
               pipeline.relay.attachTo(fileReplayProvider);

               // Drives the replay by advancing the reader until nextTime returns null, setting
               // initialTime to each event time before the advance.
               while(fileReplayProvider.reader.nextTime() != null) {
                  fileReplayProvider.initialTime = fileReplayProvider.reader.nextTime();
                  fileReplayProvider.reader.advance();
               }
            } catch (Throwable t) {
               replayError = t;
               throw t;
            } finally {
               if (fileReplayProvider != null) {
                  if (replayError != null) {
                     try {
                        fileReplayProvider.close();
                     } catch (Throwable closeError) {
                        replayError.addSuppressed(closeError);
                     }
                  } else {
                     fileReplayProvider.close();
                  }
               }

            }
         } catch (EOFException ignored) {
            // end of the recording data
         }

      } finally {
         file.delete();
      }
   }

   /**
    * Innermost layer. It starts with no provider and gets one per replayed file through attachTo,
    * which also registers it as that provider's listener; its current time comes from that
    * provider.
    */
   static final class ProviderRelay extends Layer1ApiRelay {
      public ProviderRelay() {
         super((Layer1ApiProvider)null, false);
      }

      public final void attachTo(Layer1ApiProvider provider) {
         ListenableHelper.addListeners(provider, this);
         this.setProvider(provider);
      }

      @Override
      public final long getCurrentTime() {
         return this.provider.getCurrentTime();
      }
   }

   /**
    * Joins consecutive replayed files for a single alias into one feed. When a file starts within
    * timeout of the last dispatched time, its instrument announcement is swallowed. At the first
    * later timestamp, levels from the previous file's book that the new book lacks are cleared. A
    * larger gap instead removes the instrument at the last time and announces it again.
    */
   final class TimeAdjustingRelay extends DispatchingListenerRelay {
      private final long timeout;
      private String symbol;
      private long lastTime;
      private Long overrideTime;
      private OrderBook currentBook;
      private OrderBook previousBook;
      private long startTime;

      public TimeAdjustingRelay(Layer1ApiProvider provider) {
         super(provider);
         // Half the block size; e.g. blockSize 60000 gives 30000, so a file starting 40000 after
         // lastTime triggers a remove and re-add.
         this.timeout = RecordingDownloader.this.blockSize / 2L;
         this.lastTime = 0L;
         this.overrideTime = null;
      }

      @Override
      public final void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
         boolean firstLaunch = false;
         if (this.symbol == null) {
            this.symbol = alias;
            firstLaunch = true;
         }

         if (!this.symbol.equals(alias)) {
            throw new RuntimeException("Only 1 instrument is supported");
         } else {
            long currentTime;
            if ((currentTime = this.getCurrentTime()) - this.lastTime > this.timeout) {
               // The removal is sent with overrideTime set to lastTime, so it is stamped at the
               // end of the previous data and not at the new file's time.
               if (!firstLaunch) {
                  this.overrideTime = this.lastTime;
                  super.onInstrumentRemoved(alias);
                  this.overrideTime = null;
               }

               this.previousBook = null;
               super.onInstrumentAdded(alias, instrumentInfo);
            } else {
               // The old book is kept for the diff in dispatch. No add is forwarded, so downstream
               // sees a single instrument across the file boundary.
               this.previousBook = this.currentBook;
            }

            this.currentBook = new OrderBook();
            this.startTime = currentTime;
            this.lastTime = currentTime;
         }
      }

      @Override
      public final void onDepth(String alias, boolean isBid, int price, int size) {
         // Each level is mirrored into currentBook before forwarding; dispatch compares
         // currentBook against the previous book.
         this.currentBook.onUpdate(isBid, price, size);
         super.onDepth(alias, isBid, price, size);
      }

      @Override
      protected final void dispatch(Runnable runnable) {
         String alias = this.symbol;
         long currentTime = this.getCurrentTime();
         // The diff waits for the first event whose time differs from the file's start, so every
         // level sent at the start time is already in currentBook.
         if (this.previousBook != null && currentTime != this.startTime) {
            // No dispatched event may have moved lastTime since the file started; otherwise the
            // relay throws with both times.
            if (this.startTime != this.lastTime) {
               throw new RuntimeException(this.startTime + " != " + this.lastTime);
            }

            // clear levels of the previous book that are missing from the current one
            this.overrideTime = this.lastTime;
            // These zero-size updates are stamped with lastTime through overrideTime and are sent
            // before the event that triggered the diff runs.
            Iterator entryIterator = this.previousBook.getBidMap().entrySet().iterator();

            Map.Entry entry;
            while(entryIterator.hasNext()) {
               entry = (Map.Entry)entryIterator.next();
               if (this.currentBook.getSizeFor(true, (Integer)entry.getKey(), 0L) == 0L) {
                  super.onDepth(alias, true, (Integer)entry.getKey(), 0);
               }
            }

            entryIterator = this.previousBook.getAskMap().entrySet().iterator();

            while(entryIterator.hasNext()) {
               entry = (Map.Entry)entryIterator.next();
               if (this.currentBook.getSizeFor(false, (Integer)entry.getKey(), 0L) == 0L) {
                  super.onDepth(alias, false, (Integer)entry.getKey(), 0);
               }
            }

            this.overrideTime = null;
            this.previousBook = null;
         }

         runnable.run();
         this.lastTime = this.getCurrentTime();
      }

      /**
       * While overrideTime is set, this method returns that value instead of the time from the
       * wrapped provider.
       */
      @Override
      public final long getCurrentTime() {
         if (this.overrideTime == null) {
            return super.getCurrentTime();
         } else {
            return this.overrideTime;
         }
      }
   }

   /**
    * Keeps both ends of the chain: relay for attaching replay sources and provider for closing.
    * close calls close only on the outermost layer.
    */
   static final class PipelineHandle implements AutoCloseable {
      RecordingDownloader.ProviderRelay relay;
      Layer1ApiProvider provider;

      @Override
      public final void close() {
         this.provider.close();
      }
   }
}
