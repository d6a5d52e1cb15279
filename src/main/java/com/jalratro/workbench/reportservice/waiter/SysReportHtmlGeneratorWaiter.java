/*
 * Builds reports and renders each page to an HTML string. RecordSet parameters are first wrapped
 * as report data sources. The report definitions come either from the switches map itself or from
 * a .rpl list file on the classpath, chosen by index or name. Each chosen definition is built with
 * Report.buildReport and its pages are exported one by one into reportData[definition][page],
 * while outputInfo carries the action of the first chosen definition.
 */
package com.jalratro.workbench.reportservice.waiter;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.clientutil.JRRecordSetDataSource;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.reportservice.homeintf.SysReportGeneratorHome;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * 
 * @see SysReportGeneratorHome
 * 
 */
public class SysReportHtmlGeneratorWaiter implements SysReportGeneratorHome {
	public boolean generate(HashMap<String, Object> rpeExecParams, Object rpeData,
			HashMap<String, String> switches, VariantHolder<String[][]> reportData,
			VariantHolder<HashMap<String, String>> outputInfo, VariantHolder<String> message) {
		try {
			SysParameterHome para = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);

			// Only values of existing keys are replaced, so iterating the key set while writing
			// stays valid.
			for (Iterator<String> i = rpeExecParams.keySet().iterator(); i.hasNext();) {
				String key = i.next();

				Object item = rpeExecParams.get(key);

				if (item instanceof RecordSet) {
					rpeExecParams.put(key, new JRRecordSetDataSource((RecordSet) item));
				}
			}

			HashMap<String, String> output = new HashMap<String, String>();
			String listFile = switches.get("listFile");
			ArrayList<HashMap<String, String>> rpes = new ArrayList<HashMap<String, String>>();

			// The locale-specific file is tried first: listFile "sales" under locale zh_CN looks
			// for sales_zh_CN.rpl, then sales.rpl. If neither exists no definitions are chosen and
			// the call still returns true with no pages.
			if (listFile != null && listFile.length() > 0) {
				String localeId = Locale.getDefault().toString();

				String rpl = listFile + ".rpl";
				String loRpl = listFile + "_" + localeId + ".rpl";

				InputStream rplStream = Report.class.getClassLoader()
						.getResourceAsStream(loRpl);

				if (rplStream == null) {
					rplStream = Report.class.getClassLoader().getResourceAsStream(rpl);
				}

				if (rplStream != null) {
					int reportIndex = -1;

					String indexStr = switches.get("reportIndex");

					if (indexStr != null && indexStr.length() > 0) {
						try {
							reportIndex = Integer.parseInt(indexStr);
						} catch (Exception e) { /* Ignore */
						}
					}

					String reportName = switches.get("name");

					// An unparseable or missing index stays -1; with no name either, the first
					// definition (index 0) is chosen.
					if ((reportName == null || reportName.length() == 0) && reportIndex < 0) {
						reportIndex = 0;
					}

					BufferedReader reader = new BufferedReader(new InputStreamReader(rplStream));
					String line;
					String ss;

					HashMap<String, String> lineHs;
					int i = -1;
					int ll = 0;
					String gn = null;
					StringBuffer buf;
					int off;
					Matcher ms;

					while ((line = reader.readLine()) != null) {
						ss = line.trim();

						// Lines are trimmed; blank lines and lines starting with ;, # or // are
						// skipped. A lone < opens a group of definition lines and a lone > closes
						// it.
						if (ss.length() == 0
								|| ss.charAt(0) == ';'
								|| ss.charAt(0) == '#'
								|| (ss.length() >= 2 && ss.charAt(0) == '/'
										&& ss.charAt(1) == '/')) {
							continue;
						}

						if (ss.equals("<")) {
							ll = 1;

							continue;
						}

						if (ss.equals(">")) {
							ll = 0;

							// A closed group that matches by index or group name stops reading
							// with all its lines in rpes; otherwise the group state is reset.
							// Groups and single lines share one index counter, so a single line
							// followed by a group gives indexes 0 and 1.
							if (reportIndex >= 0 && reportIndex == i
									|| reportIndex < 0 && reportName.equals(gn)) {
								break;
							}

							gn = null;
							rpes.clear();

							continue;
						}

						lineHs = new HashMap<String, String>();
						buf = new StringBuffer();

						// Each line holds key=value pairs split on ;, and a pair without = or with
						// = first is dropped. Each match of Report.parameterPattern in a value is
						// replaced by the system parameter named by the match minus its first
						// three and last characters.
						for (String s : ss.split(";")) {
							String s0 = s.trim();

							if (s0.length() == 0) {
								continue;
							}

							off = s0.indexOf('=');

							if (off > 0) {
								String s1 = s0.substring(0, off).trim();
								String s2 = s0.substring(off + 1).trim();

								buf.setLength(0);

								int offset = 0;

								ms = Report.parameterPattern.matcher(s2);

								while (ms.find()) {
									String pv = para
											.getValue(s2.substring(ms.start() + 3, ms.end() - 1));

									buf.append(s2.substring(offset, ms.start()));
									buf.append(pv);

									offset = ms.end();
								}

								buf.append(s2.substring(offset));
								lineHs.put(s1, buf.toString());
							}
						}

						// A line with no usable pair is ignored and takes no index.
						if (lineHs.size() == 0) {
							continue;
						}

						if (ll != 0) {
							// A group takes its index from the first of its lines with a non-empty
							// group key, and its action from its first line.
							if (gn == null) {
								gn = lineHs.get("group");

								if (gn != null && gn.length() > 0) {
									i++;
								}
							}

							rpes.add(lineHs);

							if (rpes.size() == 1) {
								output.put("action", lineHs.get("action"));
							}

							continue;
						}

						// A line outside a group is a single definition, matched by index or by
						// its name key; a match stops reading.
						i++;

						if (reportIndex >= 0 && reportIndex == i || reportIndex < 0
								&& reportName.equals(lineHs.get("name"))) {
							rpes.add(lineHs);
							output.put("action", lineHs.get("action"));

							break;
						}
					}
				}
			} else {
				rpes.add(switches);
				output.put("action", switches.get("action"));
			}

			// If nothing matched, rpes is empty, or holds the lines of a group left open at the
			// end of the file.
			String[][] pageData = new String[rpes.size()][];

			for (int i = 0; i < rpes.size(); i++) {
				Report rep = Report.buildReport(rpeExecParams, rpeData, rpes.get(i));

				pageData[i] = new String[rep.getPageCount()];

				for (int pi = 0; pi < pageData[i].length; pi++) {
					ByteArrayOutputStream boas = new ByteArrayOutputStream();

					// Exporting page pi to pi writes one page per stream, decoded as UTF-8.
					rep.exportToStream("HTML", boas, pi, pi);
					boas.flush();

					pageData[i][pi] = new String(boas.toByteArray(), "utf-8");
					boas.close();
				}
			}

			reportData.value = pageData;
			outputInfo.value = output;

			return true;
		} catch (Throwable t) {
			message.value = t.getMessage();

			return false;
		}
	}
}
