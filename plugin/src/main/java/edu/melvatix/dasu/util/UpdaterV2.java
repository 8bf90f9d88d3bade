/*
 * Finds, checks and selects a local jar of rules and UI resources, downloading a newer one from an
 * update server or extracting a bundled default when needed. The thread's run method scans the
 * application directory for jars whose names carry a version. It keeps the highest one that passes
 * the signature, embedded-version and rule-compilation checks, and deletes the rest. It then asks
 * the config service for the latest version and URL, downloads that jar if it is newer, and falls
 * back to extracting the default jar from the plugin class loader. The chosen version goes into
 * toUse, probe module properties and the inference version are pushed into the configuration, and
 * ready is set; getUiData and getRulesData read from that jar and return empty results until then.
 */
package edu.melvatix.dasu.util;

import org.json.JSONException;
import org.json.JSONObject;
import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.security.JarVerifier;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.drools.builder.KnowledgeBuilder;
import org.drools.builder.KnowledgeBuilderConfiguration;
import org.drools.builder.KnowledgeBuilderFactory;
import org.drools.builder.ResourceType;
import org.drools.io.ResourceFactory;

public class UpdaterV2 extends Thread
{
	Logger LOGGER;
	
	/**
	 * File names have the form prefix + Float.toString(version) + suffix, e.g.
	 * DasuUiRulesModules_2.0.jar, and getLocalVersions parses the part between prefix and suffix
	 * back into a Float.
	 */
	private final String jarPrefix = "DasuUiRulesModules_";
	private final String jarSuffix = ".jar";
	private final String jarVersionFile = "VERSION";
	private final String jarRulesPrefix = "rules/";
	private final String jarRulesSuffix = ".drl";
	private final String jarRulesBaseName = "base";
	private final String jarUiPrefix = "ui/";
	/**
	 * Version of the jar bundled on the plugin class path, extracted only when no local or
	 * downloaded jar passes the checks.
	 */
	private final Float jarDefaultVersion = 2.0f;
	/**
	 * Set only near the end of run; null until a jar has passed all checks.
	 */
	private Float toUse = null;
	/**
	 * Volatile so a thread polling isReady sees the write made at the end of run.
	 */
	private volatile boolean ready = false;
	
	/**
	 * Filled by checkLatestVersion and never reset, so values from an earlier check remain if a
	 * later response lacks the keys.
	 */
	private String latestJarUrl = null;
	private Float latestJarVersion = null;
	
	private final String updateServerJarLocation = "dasu.inference.jar";
	private final String updateServerJarVersion = "dasu.inference.version";
	
	public UpdaterV2(Logger logger)
	{
		setName("Dasu::Updater");
		LOGGER = logger;
	}
	
	/**
	 * Queries the server again, overwriting latestJarUrl and latestJarVersion; true when a version
	 * was reported and either no jar is chosen yet or the reported version is greater than toUse.
	 */
	public boolean canUpdate() {
		final boolean checkSucceeded = this.checkLatestVersion();
		if (checkSucceeded && (this.toUse == null ||
				this.latestJarVersion > this.toUse)) {
			return true;
		}
		return false;
	}
	
	public boolean isReady() { return ready; }
	public boolean haveValidFile() {
		if (toUse != null)
			return true;
		else
			return false;
	}
	public Float getVersion() { return toUse; }
	
	private boolean checkLatestVersion()
	{
		JSONObject json = DasuManager.getInstance().getConfigService()
				.GETData(DasuConfiguration.DASU_CONFIG_DYNAMIC 
						+ DasuConfiguration.getInstance().getDasuConfigDynamicResource());
		
		// A null response from the config service counts as a failed check.
		if(json == null) {
			return false;
		}
		
		try {
			// Only the two update keys are read and all others are ignored; a JSON error ends the
			// loop and leaves whatever fields were already set.
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				if (key.equals(updateServerJarLocation))
				    latestJarUrl = (String)json.get(key);
				if (key.equals(updateServerJarVersion))
					latestJarVersion = new Float(json.getDouble(key));
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		final boolean result = (latestJarUrl!=null && latestJarVersion!=null);
		LOGGER.info("UPDATER: checkLatestVersion returning " + result
				+ " with found version " + latestJarVersion);
		return result;
	}
	
	private ArrayList<Float> getLocalVersions() {
		
		HashMap<Float, File> jars = new HashMap<Float, File>();
		File dir = new File(Main.getDir());
		for(File f: dir.listFiles() )
			if(f.getName().startsWith(jarPrefix))
			{
				Float version = null;
				String name = f.getName();
				
				// Example: "DasuUiRulesModules_2.5.jar" has length 26, the prefix is 19
				// characters, so characters 19 to 22 give "2.5"; a name like "..._beta.jar" fails
				// to parse and is skipped.
				int toCrop = jarSuffix.length();
				
				try {
					version = Float.parseFloat(name.subSequence(
							jarPrefix.length(), name.length() - toCrop).toString());
				} catch ( NumberFormatException e) { }

				// Keyed by version, so "…_2.50.jar" and "…_2.5.jar" collapse to one entry, and
				// later paths are rebuilt through Float.toString as "…_2.5.jar".
				if (version != null) jars.put(version, f);
			}
		
		ArrayList<Float> versions =
				new ArrayList<Float>(jars.keySet());

		// Sorting and then reversing gives descending order, so the highest version is tested
		// first.
		Collections.sort(versions);
		Collections.reverse(versions);

		LOGGER.info("UPDATER: getLocalVersions found these versions: " + versions);

		return versions;
	}
	
	private String getJarName(Float version) {
		return jarPrefix + version.toString() + jarSuffix;
	}
	
	public String getJarPath(Float version) {
		return Main.getDir() + File.separator + getJarName(version);
	}

	/**
	 * Any exception from JarVerifier.verify counts as failure; the keystore comes from the
	 * configuration.
	 */
	private boolean isVerified(Float version) {
		boolean result = true;
		try {
		    JarVerifier.verify(getJarPath(version),
		    		DasuConfiguration.getInstance().getKeyStore());
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		LOGGER.info("UPDATER: checking if signature is valid for version "
				+ version + " -- " + result + "!");
		return result;
	}
	
	/**
	 * Reads the first line of the root VERSION entry and compares it with the version from the
	 * file name, so a "…_2.5.jar" whose VERSION says 2.4 fails; a missing entry, an I/O error or a
	 * parse error also gives false.
	 */
	private boolean versionMatches(Float version) {
		boolean result = false;
		try {
			ZipFile zf = new ZipFile(getJarPath(version));
			Enumeration  e = zf.entries();
			ZipEntry ze = null;
			while( e.hasMoreElements() )
			{
				ZipEntry entry = (ZipEntry) e.nextElement();
				if(entry.getName().equals(jarVersionFile))
				{
					ze = entry;
					break;
				}
			}
			if (ze == null) {
				LOGGER.info("UPDATER: no " + jarVersionFile + " in " + getJarPath(version));
				zf.close();
			} else {
				BufferedReader br = new BufferedReader( new InputStreamReader( zf.getInputStream(ze)));
				String line = br.readLine().trim();
				br.close();
				zf.close();
				Float thisVersion = Float.parseFloat(line);
				result = thisVersion.equals(version);
			}
			
		} catch (IOException | NumberFormatException e) {}
		LOGGER.info("UPDATER: checking if version matches for version "
				+ version + " -- " + result + "!");
		return result;
	}
	
	private boolean rulesBuild(Float version) {
		boolean result = false;
		try {
			LOGGER.info("UPDATER: rulesBuild: " + version + " " + getJarPath(version));
			ZipFile zf = new ZipFile(getJarPath(version));
			
			Properties props = new Properties();
			// Selects the Janino compiler for Java dialect rules and builds with this class's
			// loader.
			props.setProperty("drools.dialect.java.compiler", "JANINO");
			KnowledgeBuilderConfiguration config = KnowledgeBuilderFactory
					.newKnowledgeBuilderConfiguration(props, this.getClass()
							.getClassLoader());
			KnowledgeBuilder kbuilder = KnowledgeBuilderFactory
					.newKnowledgeBuilder(config);
			
			boolean found = false;
			Enumeration  e = zf.entries();
			while( e.hasMoreElements() )
			{
				ZipEntry entry = (ZipEntry) e.nextElement();
				if(entry.getName().equals(
						jarRulesPrefix + jarRulesBaseName + jarRulesSuffix))
				{
					found = true;
					try {
						InputStream is = zf.getInputStream( entry );
						kbuilder.add(ResourceFactory.newInputStreamResource(is),
								ResourceType.DRL);
						is.close();
						// getErrors covers everything added to the builder so far, so any error
						// fails this step.
						if (kbuilder.getErrors().size() > 0) {
							throw new IllegalArgumentException(
									"Could not parse knowledge.");
						}
						result = true; 
					} catch (Exception e2) {
						LOGGER.info("UPDATER: exception while building base in " +
								getJarPath(version));
						e2.printStackTrace();
					}
					// Only the first entry named rules/base.drl is used.
					break;
				}
			}
			
			if (!found) {
				LOGGER.info("UPDATER: did not find base rule file " + jarRulesPrefix
						+ jarRulesBaseName + jarRulesSuffix + " in " + getJarPath(version));
			}
			
			// The other rule files are tried only when base was found and compiled.
			if (found && result) {
				boolean okay = true;
				e = zf.entries();
				while( e.hasMoreElements() )
				{
					ZipEntry entry = (ZipEntry) e.nextElement();
					if(entry.getName().startsWith(jarRulesPrefix)
							&& entry.getName().endsWith(jarRulesSuffix)
							&& !entry.getName().equals(
									jarRulesPrefix + jarRulesBaseName
										+ jarRulesSuffix))
					{
						try {
							InputStream is = zf.getInputStream(entry);
							kbuilder.add(ResourceFactory.newInputStreamResource(is),
									ResourceType.DRL);
							is.close();
							if (kbuilder.getErrors().size() > 0) {
								throw new IllegalArgumentException(
										"Could not parse knowledge.");
							}
						} catch (Exception e2) {
							okay = false;
							LOGGER.info("UPDATER: exception while building "
									+ entry.getName() + " in " + getJarPath(version));
							// The first failing file ends the scan and marks the whole version as
							// not building.
							break;
						}
					}
				}
				if (!okay) result = false;
			}
			zf.close();
		} catch (IOException | NumberFormatException e) {}
		
		LOGGER.info("UPDATER: checking if rules build for version "
				+ version + " -- " + result + "!");
		return result;
	}
	
	/**
	 * Deletes only an existing, writable file, and the result of delete is ignored.
	 */
	private void delete(Float version) {
		File file = new File(getJarPath(version));
		if (file.exists() && file.canWrite()) {
			file.delete();
		}
	}

	/**
	 * Looks up the named resource through Main.dasuClassloader and writes it into the application
	 * directory, overwriting any existing file; false when the loader is not a URLClassLoader or
	 * the resource is absent.
	 */
	private boolean extractFromJar(String fileToExtract) throws IOException {

		ClassLoader classLoader = Main.dasuClassloader;

		if (!(classLoader instanceof URLClassLoader)) {
			LOGGER.info("UPDATER: classloader not instanceof URL classloader");
			return false;
		}
		URLClassLoader current = (URLClassLoader)classLoader;
		
		URL url = current.findResource(fileToExtract);

		if (url == null) {
			LOGGER.info("UPDATER: can't find file " + fileToExtract);
			return false;
		}

		DataInputStream in = new DataInputStream(url.openStream());

		// The buffer is sized from available(), and the loop reads until the buffer is full or the
		// stream ends.
		byte fullData[] = new byte[in.available()]; // Read in jar

		int bytesRead = 0;
		int nRead = 0;
		while (bytesRead < fullData.length && 
				(nRead = in.read(fullData, bytesRead,
						fullData.length - bytesRead)) >= 0) {
			bytesRead += nRead;
		}

		String filename = Main.getDir() + File.separator + fileToExtract;
		File file = new File(filename);

		DataOutputStream outs = new DataOutputStream(
				new FileOutputStream(file, false));
		outs.write(fullData);
		outs.close();
		return true;
	}

	/**
	 * Walks the versions highest first; the first one passing all three checks is kept, and every
	 * failing or later version is deleted. Example: 3.0 with a bad signature, 2.5 good, 2.0 good
	 * gives 3.0 deleted, 2.5 returned, 2.0 deleted. The && order means a jar is opened for content
	 * checks only after its signature verifies.
	 */
	private Float getBestWorkingLocalVersion() {
		Float bestWorkingLocalVersion = null;

		for (Float version : getLocalVersions()) {
			if (isVerified(version) && versionMatches(version)
					&& rulesBuild(version)) {
				if (bestWorkingLocalVersion == null) {
					bestWorkingLocalVersion = version;
					LOGGER.info("UPDATER: testing version "
							+ version + " with path " + getJarPath(version)
							+ " -- OK!");
				} else {
					LOGGER.info("UPDATER: testing version " + version
							+ " with path " + getJarPath(version)
							+ " -- failed or old. Deleting!");
					delete(version);
				}
			} else {
				LOGGER.info("UPDATER: testing version " + version
						+ " with path " + getJarPath(version)
						+ " -- failed or old. Deleting!");
				delete(version);
			}
		}

		return bestWorkingLocalVersion;
	}
	
	/**
	 * Returns the contents of every entry under ui/, keyed by the name without that prefix, e.g.
	 * "ui/index.html" becomes "index.html"; empty when no version is chosen.
	 */
	public HashMap<String, ByteArrayOutputStream> getUiData() {
		HashMap<String, ByteArrayOutputStream> data =
				new HashMap<String, ByteArrayOutputStream>();
		if (toUse != null) {
			try {
				ZipFile zf = new ZipFile(getJarPath(toUse));
				Enumeration  e = zf.entries();
				while( e.hasMoreElements() )
				{
					ZipEntry ze = (ZipEntry) e.nextElement();
					if(ze.getName().startsWith(jarUiPrefix)) {
						InputStream is = zf.getInputStream( ze );
				        ByteArrayOutputStream baos = new ByteArrayOutputStream();
				        int nRead;
				        byte[] arr = new byte[4096];
		
				        while ((nRead = is.read(arr, 0, arr.length)) != -1) {
				            baos.write(arr, 0, nRead);
				        }
				        is.close();
						
						data.put(ze.getName().substring(jarUiPrefix.length()), baos);
					}
				}
				zf.close();
		
			} catch (IOException e) {
				e.printStackTrace();
			} catch ( NumberFormatException e) {
				e.printStackTrace();
			}
		}
		
		return data;
	}

	public Vector<ByteArrayOutputStream> getRulesData() {
		Vector<ByteArrayOutputStream> fileData =
				new Vector<ByteArrayOutputStream>();
		if (toUse != null) {
			try {
				LOGGER.info("UPDATER: loading file " + getJarPath(toUse));
				JarFile jf = new JarFile(getJarPath(toUse));
				Enumeration  e = jf.entries();
				while( e.hasMoreElements() )
				{
					ZipEntry entry = (ZipEntry) e.nextElement();
					if(entry.getName().equals(
							jarRulesPrefix + jarRulesBaseName + jarRulesSuffix))
					{
						LOGGER.info("UPDATER: reading file: " + jarRulesPrefix
								+ jarRulesBaseName + jarRulesSuffix);
						InputStream is = jf.getInputStream( entry );
				        ByteArrayOutputStream baos = new ByteArrayOutputStream();
				        int nRead;
				        byte[] data = new byte[16384];
						
				        while ((nRead = is.read(data, 0, data.length)) != -1) {
				            baos.write(data, 0, nRead);
				        }
				        is.close();
						fileData.add(baos);
						break;
					}
				}
				// A fresh enumeration is needed because the first loop may have stopped partway
				// through.
				e = jf.entries();
				while( e.hasMoreElements() )
				{
					ZipEntry entry = (ZipEntry) e.nextElement();
					if(entry.getName().startsWith(jarRulesPrefix)
							&& entry.getName().endsWith(jarRulesSuffix)
							&& !entry.getName().equals(
									jarRulesPrefix + jarRulesBaseName
									+ jarRulesSuffix))
					{
						LOGGER.info("UPDATER: reading file: " + entry.getName());
						InputStream is = jf.getInputStream( entry );
				        ByteArrayOutputStream baos = new ByteArrayOutputStream();
				        int nRead;
				        byte[] data = new byte[16384];					
						
				        while ((nRead = is.read(data, 0, data.length)) != -1) {
				            baos.write(data, 0, nRead);
				        }
				        is.close();
						fileData.add(baos);
					}
				}
				jf.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch ( NumberFormatException e) {
				e.printStackTrace();
			}
		}
		
		return fileData;
	}
	
	@Override
	public void run() {
		LOGGER.info("UPDATER: Updater started");

		// Local jars are checked first so a download happens only when the server reports
		// something newer than a working local version.
		Float bestWorkingLocalVersion = getBestWorkingLocalVersion();

		LOGGER.info("UPDATER: at start, bestWorkingVersion = "
				+ bestWorkingLocalVersion);

		final boolean checkSucceeded = this.checkLatestVersion();
		if (checkSucceeded && (bestWorkingLocalVersion == null || this.latestJarVersion > bestWorkingLocalVersion)) {
			LOGGER.info("UPDATER: trying to update");
			boolean jarSuccess = DasuManager.getInstance().getConfigService().
					GETFile(this.latestJarUrl,
							getJarPath(this.latestJarVersion));
			if (!jarSuccess) {
				LOGGER.info("UPDATER: update download failed");
				// Removes any partial file left by the failed download.
				delete(this.latestJarVersion);
			} else {
				// Rescanning validates the download; if it fails it is deleted, and the next
				// passing older jar is returned.
				bestWorkingLocalVersion = getBestWorkingLocalVersion();
				LOGGER.info("UPDATER: update download succeeded. new bestWorkingVersion = "
						+ bestWorkingLocalVersion);
			}
		}

		if (bestWorkingLocalVersion == null) {
			LOGGER.info("UPDATER: after update, bestWorkingVersion is null. trying to extract from jar.");
			try {
				boolean zipSuccess = extractFromJar(getJarName(jarDefaultVersion));
				if (!zipSuccess) {
					LOGGER.severe("UPDATER: extract from jar failed.");
					LOGGER.severe("UPDATER: using jarName " + getJarName(jarDefaultVersion));
					delete(jarDefaultVersion);
				} else {
					LOGGER.info("UPDATER: extract from jar succeeded.");
				}
				// Rescans even after a failed extraction, in case some other file still passes.
				bestWorkingLocalVersion = getBestWorkingLocalVersion();
				LOGGER.info("UPDATER: after extract from jar, bestWorkingLocalVersion = " + bestWorkingLocalVersion);
			} catch (IOException e) {
				LOGGER.severe("UPDATER: extract from jar failed");
				e.printStackTrace();
				delete(jarDefaultVersion);
			}
		}

		if (bestWorkingLocalVersion == null) {
			LOGGER.severe("UPDATER: all attempts to load a UI/rules version failed");
		} else {
			toUse = bestWorkingLocalVersion;
			LOGGER.info("UPDATER: using UI version " + toUse);
		}
		
		//save probe.modules.properties into the configuration
		if(toUse != null)
		{
			// Any failure to read the probe modules entry is printed, and the inference version is
			// still set afterward.
			try (JarFile jf = new JarFile(getJarPath(toUse))) {
				LOGGER.info("UPDATER: " + getJarPath(toUse));
				ZipEntry ze = jf.getEntry(DasuConfiguration.PROBE_MODULES_PROPERTIES);
				Properties prop = new Properties();
				prop.load(jf.getInputStream(ze));
				DasuConfiguration.getInstance().setProbeModulesProperties(prop);
			} catch (Exception e) {
				e.printStackTrace();
			}
			DasuConfiguration.getInstance().setInferenceVersion(toUse);
			DasuConfiguration.getInstance().updatePropertiesJson();
			// Set last, so anyone who sees ready also sees toUse and the updated configuration.
			ready = true;
			LOGGER.info("UPDATER: UI update finished; ready");
		}
	}
}
