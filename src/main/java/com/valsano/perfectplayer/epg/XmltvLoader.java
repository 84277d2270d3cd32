/*
 * Loads one EPG source's downloaded XMLTV file into the EPG database inside a single transaction.
 * loadEpg first removes the source's old rows. It then checks the file's first bytes to choose a
 * gzip, xz, zip or plain reader, with tar inside gzip when the URL suggests it, and passes the
 * stream to the inner pull parser. The parser inserts channels and programmes as their end tags
 * close and reports progress through the shared file and fileSize fields. The result is the
 * channel count, or -2 for XML errors and -3 for read errors.
 */
package com.valsano.perfectplayer.epg;

import android.util.Log;
import android.util.Xml;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistUpdater;
import com.valsano.perfectplayer.util.FileDownloader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmltvLoader {
	private static final String TAG = "l";
	private PlaylistUpdater updater = null;
	private FileInputStream file = null;
	/**
	 * Set by loadEpg from the open file; the parser reads it together with file to report
	 * progress.
	 */
	private long fileSize;
	
	public XmltvLoader(PlaylistUpdater updater)
	{
		this.updater = updater;
	}

	/**
	 * Streams one XMLTV document. channel and programme hold the element being built, and channels
	 * maps each inserted channel's XMLTV id to that channel so later programmes can find its
	 * database id.
	 */
	private class XmltvParser {
		private InputStream input = null;
		private Channel channel = null;
		private EpgEntry programme = null;
		
		private HashMap<String, Channel> channels = new HashMap<String, Channel>();
		/**
		 * XMLTV times are parsed as UTC here, and parseDate then shifts them by their own offset.
		 */
		private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		private long sourceId = 0;
		private boolean decodeEntities = false;
		
		public XmltvParser(InputStream inputStream, long sourceId, boolean decodeEntities)
		{
			input = inputStream;
			this.sourceId = sourceId;
			this.decodeEntities = decodeEntities;
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			channels.clear();
		}
		
		/**
		 * Turns an XMLTV timestamp into epoch milliseconds. A null value or any parse failure
		 * gives 0, which parse treats as a rejected programme.
		 */
		private long parseDate(String date)
		{
			if (date == null)
				return 0;
			
			try {
				int timezoneMins = 0;
				// Offset hours sit at 15..17, after a space. For a value ending in " +0200",
				// charAt(15) is '+', so substring(16, 18) is "02", which gives 120 minutes.
				if (date.length() >= 18) {
					int offset = (date.charAt(15) == '+') ? 16 : 15;	// Skip '+' sign, keep '-'
					timezoneMins = Integer.parseInt(date.substring(offset, 18)) * 60;	// offset hours
				}
				if (date.length() >= 19) {
					// Offset minutes take the offset's sign, so "-0130" sums to -60 - 30 = -90.
					int offset = 18; // offset minutes
					int minutes = Integer.parseInt(date.substring(offset));
					timezoneMins += (date.charAt(15) == '-') ? -minutes : minutes;
				}
				long time = dateFormat.parse(date.substring(0, 14)).getTime();
				// Subtracting the offset converts local time to UTC, so with +0200 a 12:00 start
				// becomes 10:00 UTC.
				time -= timezoneMins * 60 * 1000;
				return time;
			}
			catch (Exception e) {
				Log.e(TAG, "Exception", e);
				return 0;
			}
		}
		
		public void parse() throws IOException, XmlPullParserException {
			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setFeature(Xml.FEATURE_RELAXED, true);
			xmlParser.setInput(input, null);
			
			int eventType = xmlParser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = xmlParser.getName();
				switch (eventType){
				case XmlPullParser.START_TAG:
					// A channel with no id, or with an id already stored, is skipped and channel
					// is left as it was.
					if ("channel".equalsIgnoreCase(name)) {
						String id = xmlParser.getAttributeValue(null, "id");
						if (id != null && !channels.containsKey(id)) {
							channel = new Channel();
							channel.xmltvId = id;
						}
					}
					else if ("programme".equalsIgnoreCase(name)) {
						String id = xmlParser.getAttributeValue(null, "channel");
						// Only programmes whose channel has already closed are kept, so channels
						// must come before their programmes in the file. Here channel is reused to
						// point at the owning channel.
						if (channels.containsKey(id)) {
							programme = new EpgEntry();
							channel = channels.get(id);
							programme.startTime = parseDate(xmlParser.getAttributeValue(null,  "start"));
							programme.stop = parseDate(xmlParser.getAttributeValue(null,  "stop"));
							// A zero time means a missing or unparsable start or stop. Clearing
							// channel makes the child tags and the end tag ignore this programme.
							if (programme.startTime == 0 || programme.stop == 0)
								channel = null;
						}
						else
							channel = null;
					}
					else if (channel != null) {
						if ("display-name".equalsIgnoreCase(name)) {
							channel.displayName = xmlParser.nextText();
							// Display names are stored with spaces turned into underscores and in
							// upper case, so "News One" becomes "NEWS_ONE".
							channel.displayName = channel.displayName.replace(' ', '_');
							channel.displayName = channel.displayName.toUpperCase();
						}
						else if (programme != null) {
							if ("title".equalsIgnoreCase(name)) {
								programme.title = xmlParser.nextText();
								if (decodeEntities			// For torrent-tv sources
										&& programme.title != null) {
									programme.title = programme.title.replace("&quot;", "\"");
									programme.title = programme.title.replace("&apos;", "'");
								}
							}
							if ("desc".equalsIgnoreCase(name)) {
								programme.description = xmlParser.nextText();
								if (decodeEntities			// For torrent-tv sources
										&& programme.description != null) {
									programme.description = programme.description.replace("&quot;", "\"");
									programme.description = programme.description.replace("&apos;", "'");
								}
							}
							if ("category".equalsIgnoreCase(name)) {
								programme.category = xmlParser.nextText();
								if (decodeEntities			// For torrent-tv sources
										&& programme.category != null) {
									programme.category = programme.category.replace("&quot;", "\"");
									programme.category = programme.category.replace("&apos;", "'");
								}
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (channel != null) {
						if (name.equalsIgnoreCase("channel")) {
							// The database id is needed before any programme of this channel can
							// be inserted at its end tag.
							channel.id = PlaylistUpdater.epgDatabase.insertChannel(sourceId, channel);
							channels.put(channel.xmltvId, channel);
							channel = null;
						}
						else if ("programme".equalsIgnoreCase(name)) {
							if (programme != null) {
								PlaylistUpdater.epgDatabase.insertProgramme(channel.id, sourceId, programme);
								programme = null;
							}
							channel = null;
						}
					}
					// Progress is reported on every end tag, sized from the outer file and
					// fileSize.
					FileDownloader.publishProgress(file, fileSize, 100.0F, updater);
					break;
				default:
					break;
				}
				try {
					// Parse errors are logged and rethrown, so loadEpg returns -2.
					eventType = xmlParser.next();
				} catch (XmlPullParserException e) {
					Log.e(TAG, e.getLocalizedMessage(), e);
					throw e;
				}
			}
		}
	}

	
	public int loadEpg(EpgSource source) {
		// All deletes and inserts of this load happen in one transaction, which is ended after
		// parsing below.
		PlaylistUpdater.epgDatabase.database.beginTransaction();
		// The source's old channels and programmes are removed before the new ones are inserted.
		PlaylistUpdater.epgDatabase.deleteSourceData(source.id);
		int channelCount = 0;
		int result = 0;
		// These sources carry &quot; and &apos; still escaped in text, which are replaced after
		// parsing.
		boolean decodeEntities = (source.url != null)
				&& source.url.toLowerCase().contains("torrent-tv");
		
		XmltvParser xmltvParser = null;		
		try {
			int formatId = -1;		// 1 - gzip, 2 - xz, 3 - zip, 0 - uncompressed or -1 - unknown (read as gzip)
			file = MainActivity.appContext.openFileInput(source.fileName());
			fileSize = file.getChannel().size();
			// A file shorter than six bytes, or a short read, keeps formatId at -1 and falls
			// through to the gzip default.
			if (fileSize >= 6) {
				byte[] magicBytes = new byte[6];
				if (file.read(magicBytes) == 6) {
					// Rewinds after the check so the decoder also sees the magic bytes.
					file.getChannel().position(0);
					if (magicBytes[0] == 0x1F && magicBytes[1] == (byte)0x8B)
						formatId = 1;		// gzip
					else if (magicBytes[0] == 'P' && magicBytes[1] == 'K' && magicBytes[2] == 0x03 && magicBytes[3] == 0x04)
						formatId = 3;		// zip
					else if (magicBytes[0] == (byte)0xFD && magicBytes[1] == 0x37 && magicBytes[2] == 0x7A
							&& magicBytes[3] == 0x58 && magicBytes[4] == 0x5A && magicBytes[5] == 0x00)
						formatId = 2;		// xz
					else
						formatId = 0;		// uncompressed
				}
			}
			
			InputStream inputStream;
			// Plain XML is parsed straight from the file stream.
			if (formatId == 0) {
				xmltvParser = new XmltvParser(file, source.id, decodeEntities);
			}
			else {
				switch (formatId) {
					case 2:
						inputStream = new org.apache.commons.compress.compressors.xz.XZCompressorInputStream(file);
						break;
					case 3:
						// Only the first ZIP entry is read as the XMLTV document.
						ZipInputStream zipInputStream = new ZipInputStream(file);
						ZipEntry zipEntry = null;
						try {
							zipEntry = zipInputStream.getNextEntry();
						} catch (Exception e) {
							throw new IOException("Corrupted ZIP file");
						}
						if (zipEntry == null) {
							throw new IOException("Empty ZIP file");
						}
						inputStream = zipInputStream;
						break;
					default:
						inputStream = new GZIPInputStream(file);
						// When the URL mentions .tar, the gzip may wrap a tar archive, and its
						// first non-directory entry becomes the stream.
						if (source.url != null && source.url.toLowerCase().contains(".tar")) {
							boolean isTarred = false;
							try {
								org.apache.commons.compress.archivers.tar.TarArchiveInputStream tarInputStream = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(inputStream);
								org.apache.commons.compress.archivers.tar.TarArchiveEntry tarEntry;
								while ((tarEntry = tarInputStream.getNextTarEntry()) != null) {
									if (tarEntry.isDirectory())	// Skip directory entries
										continue;
									isTarred = true;
									break;
								}
								if (isTarred)
									inputStream = tarInputStream;
							}
							catch (IOException e) {
								Log.w(TAG, "Error reading TARed EPG XMLTV file: " + source.fileName());
								isTarred = false;
							}
							// The tar attempt has consumed gzip data, so the file is rewound and
							// decompressed again from the start.
							if (!isTarred) {	// Not TARed, read the plain gzip again
								file.getChannel().position(0);
								inputStream = new GZIPInputStream(file);
							}
						}
				}
				xmltvParser = new XmltvParser(inputStream, source.id, decodeEntities);
			}
			xmltvParser.parse();
			// Counts only channels that reached their end tag with a new id.
			channelCount = xmltvParser.channels.size();
		}
		catch (XmlPullParserException e) {
			result = -2;
			Log.w(TAG, "Error parsing EPG XMLTV file: " + source.fileName(), e);
		}
		catch (IOException e) {
			result = -3;
			Log.w(TAG, "Error reading EPG XMLTV file: " + source.fileName());
		}
		finally {
			if (xmltvParser != null) {
				xmltvParser.channels.clear();
			}
			
			if (file != null) {
				try {
					// the decoder's stream, over the file, ends its inflater too
					if (xmltvParser != null) xmltvParser.input.close();
					file.close();
				}
				catch (IOException e) {
					Log.e(TAG, "Exception", e);
				}
			}
		}
		

		// The final progress report is sent whether parsing succeeded or failed.
		FileDownloader.publishProgress(100.0F, true, updater);

		PlaylistUpdater.epgDatabase.database.setTransactionSuccessful();
		PlaylistUpdater.epgDatabase.database.endTransaction();
		PlaylistUpdater.epgDatabase.closeProgrammeStatement();
		PlaylistUpdater.epgDatabase.closeChannelStatement();
		Log.i(TAG, "EPG XMLTV parsed with " + channelCount + " channels");
		// Success returns the channel count; otherwise the negative error code is returned.
		if (result == 0)
			return channelCount;
		return result;
	}
}
