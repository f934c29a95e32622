/*
 * Tests stored ECG, heart-rate and file calls. Each test writes a CSV with writeCsv, imports it
 * for one patient into the stub server, then reads it back through a fresh admin client. Each
 * import uses its own patient or time window after T0, so tests do not see each other's samples.
 * writeCsv and runProgram are package-private and also serve RealTimeEcgTest.
 */
package com.tordatia.pms.client;

import com.tordatia.pms.client.data.EcgRequest;
import com.tordatia.pms.client.data.EcgRequestBuilder;
import com.tordatia.pms.client.data.EcgResponse;
import com.tordatia.pms.client.data.HeartRateRequest;
import com.tordatia.pms.client.data.HeartRateRequestBuilder;
import com.tordatia.pms.client.data.HeartRateResponse;
import com.tordatia.pms.client.data.NoDataForPatientException;
import com.tordatia.pms.core.EcgLead;
import com.tordatia.pms.pojo.ImportFile;
import com.tordatia.pms.stub.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Stored ECG, heart rates and ECG files, with data that each test imports into the stand-in.
 */
public class StoredEcgTest {

	/** 2020-01-01 00:00:00 UTC */
	private static final long T0 = 1577836800000L;

	private static StubServer server;
	private DataClient client;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
	}

	@Before
	public void setUp() {
		client = DataClientBuilder.newBuilder().withCredentials("admin", "admin").build();
	}

	@After
	public void tearDown() {
		client.close();
	}

	/**
	 * Writes a CSV file of samples every stepMillis from start: heart rate 100 + i, lead I = i,
	 * II = -3i, III = 1000 + i.
	 */
	static Path writeCsv(long start, int count, long stepMillis) throws Exception {
		// Only leads I, II and III get columns; the other nine leads are absent from the file.
		StringBuilder csv = new StringBuilder("time,heartRate,I,II,III\n");
		for (int i = 0; i < count; i++) {
			// i * stepMillis is long arithmetic because stepMillis is long; with step 500, row 3
			// has time start + 1500, rate 103, I = 3, II = -9 and III = 1003.
			csv.append(start + i * stepMillis).append(',').append(100 + i).append(',').append(i).append(',')
					.append(-3 * i).append(',').append(1000 + i).append('\n');
		}
		Path file = Files.createTempFile("ecg", ".csv");
		Files.write(file, csv.toString().getBytes());
		// The temp file is removed only when the JVM exits, so it outlives the test that made it.
		file.toFile().deleteOnExit();
		return file;
	}

	static void importSamples(int patientId, long start, int count, long stepMillis) throws Exception {
		server.importFile(patientId, writeCsv(start, count, stepMillis));
	}

	static String runProgram(Runnable program) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush sends each println to the buffer at once; the finally restores System.out even
		// if the program throws.
		System.setOut(new PrintStream(printed, true));
		try {
			program.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void testEcgRetrieveTestPrintsEachAnswer() throws Exception {
		// 50 samples every 500 ms cover 0 to 24.5 s after T0, inside the program's one-minute
		// window.
		importSamples(123, T0, 50, 500);
		String printed = runProgram(() -> EcgRetrieveTest.main(new String[] { "2020-01-01 00:00:00.000+0000",
				"2020-01-01 00:00:59.999+0000", "localhost" }));
		Assert.assertTrue(printed, printed.contains("id=123, name=John Carter"));
		// The answer spanning 20.000 s to 24.500 s holds samples 40 to 49.
		Assert.assertTrue(printed.contains("StartTimestamp=2020-01-01 00:00:20.000+0000, EndTimestamp=2020-01-01 00:00:24.500+0000"));
		Assert.assertTrue(printed.contains("  1: 0 0 1000 \n"));
		Assert.assertTrue(printed.contains(" 10: 49 -147 1049 \n"));
		// The number of occurrences is the number of pieces minus one; the brackets are escaped
		// because split takes a regex.
		Assert.assertEquals(3, printed.split("Leads=\\[I, II, III\\]").length - 1);
	}

	@Test
	public void testHeartRateRetrieveTestPrintsRatesAbove127() throws Exception {
		// 40 samples a second apart give rates 100 to 139; those above 127 would turn negative as
		// signed bytes, so the printed 139 shows they are read unsigned.
		importSamples(123, T0 + 3600000, 40, 1000);
		String printed = runProgram(() -> HeartRateRetrieveTest.main(new String[] { "2020-01-01 01:00:00.000+0000",
				"2020-01-01 01:00:39.999+0000", "0" }));
		Assert.assertTrue(printed, printed.contains("  1: 100\n"));
		Assert.assertTrue(printed.contains(" 10: 139\n"));
		Assert.assertEquals(4, printed.split("Interval=0").length - 1);
	}

	@Test
	public void testEcgPagesToTheEndInTheRequestedLeadOrder() throws Exception {
		// 100 samples every 250 ms span 24.75 s, all inside the 60 s window.
		importSamples(124, T0, 100, 250);
		EcgRequestBuilder builder = client.ecg().withPatientId(124).addLeads(EcgLead.III, EcgLead.I)
				.withStartTimestamp(new Date(T0)).withEndTimestamp(new Date(T0 + 60000));
		EcgRequest request = builder.build();
		// What the builder is given after build() is not the request's.
		builder.addLead(EcgLead.II).withEndTimestamp(new Date(T0 + 1000));
		EcgResponse response = request.get();
		List<Integer> values = new ArrayList<Integer>();
		int answers = 0;
		// next() returns null after the last answer, which ends the loop.
		while (response != null) {
			answers++;
			Assert.assertEquals(124, response.getPatientId());
			Assert.assertEquals(Arrays.asList(EcgLead.III, EcgLead.I), response.getLeads());
			try (DataInputStream data = response.getDataInputStream()) {
				while (true) {
					values.add((int) data.readShort());
				}
			} catch (EOFException endOfAnswer) {
			}
			response.close();
			response = response.next();
		}
		Assert.assertEquals(3, answers);
		// 200 values are 100 samples times two leads, read across all three answers.
		Assert.assertEquals(200, values.size());
		for (int i = 0; i < 100; i++) {
			// Each sample gives III then I, as requested, not in declaration order: sample 5 is
			// values[10] = 1005 and values[11] = 5.
			Assert.assertEquals(1000 + i, (int) values.get(2 * i));
			Assert.assertEquals(i, (int) values.get(2 * i + 1));
		}
	}

	@Test(expected = NoDataForPatientException.class)
	public void testEcgWithoutDataInTheWindow() throws Exception {
		// No test imports anything near epoch 0, so this window is empty for patient 125.
		client.ecg().withPatientId(125).addLead(EcgLead.I).withStartTimestamp(new Date(0))
				.withEndTimestamp(new Date(1000)).build().get();
	}

	private List<Integer> heartRates(int patientId, long start, long end, int interval) throws Exception {
		List<Integer> rates = new ArrayList<Integer>();
		HeartRateResponse response = client.heartRates().withPatientId(patientId).withStartTimestamp(new Date(start))
				.withEndTimestamp(new Date(end)).withInterval(interval).build().get();
		while (response != null) {
			// Every answer echoes the interval the request was built with.
			Assert.assertEquals(interval, response.getInterval());
			try (DataInputStream data = response.getDataInputStream()) {
				while (true) {
					rates.add(data.readUnsignedByte());
				}
			} catch (EOFException endOfAnswer) {
			}
			response.close();
			response = response.next();
		}
		return rates;
	}

	@Test
	public void testHeartRatesEachAndMeanOfIntervals() throws Exception {
		importSamples(125, T0 + 7200000, 30, 1000);
		List<Integer> each = heartRates(125, T0 + 7200000, T0 + 7260000, 0);
		Assert.assertEquals(30, each.size());
		Assert.assertEquals(Integer.valueOf(129), each.get(29));

		// Means of 100..103, 104..107, ... and of the two samples left, 128 and 129.
		List<Integer> means = heartRates(125, T0 + 7200000, T0 + 7260000, 4);
		// Halves round up: 101.5 gives 102, 105.5 gives 106 and 128.5 gives 129.
		Assert.assertEquals(Arrays.asList(102, 106, 110, 114, 118, 122, 126, 129), means);

		HeartRateRequestBuilder builder = client.heartRates().withPatientId(125).withStartTimestamp(new Date(T0 + 7200000))
				.withEndTimestamp(new Date(T0 + 7260000)).withInterval(4);
		HeartRateRequest request = builder.build();
		builder.withInterval(0);
		HeartRateResponse response = request.get();
		// The request keeps interval 4, though the builder was set to 0 after build().
		Assert.assertEquals(4, response.getInterval());
		response.close();
	}

	@Test
	public void testCsvFilesRoundTrip() throws Exception {
		importSamples(124, T0 + 86400000, 10, 100);
		Date start = new Date(T0 + 86400000);
		Date end = new Date(T0 + 86400999);
		Assert.assertTrue(client.exportCsv(124, start, end));
		String name = start.getTime() + "-" + end.getTime();
		// The listing window starts 500 ms into the file's window and still lists it, so a file is
		// listed when its window overlaps the one asked for.
		Assert.assertTrue(containsFile(client.listFiles(124, new Date(T0 + 86400500), new Date(T0 + 86500000)), name));
		Assert.assertFalse(containsFile(client.listFiles(124, new Date(T0), new Date(T0 + 1000)), name));
		Assert.assertTrue(client.importCsv(124, name));

		// A name with no stored file, or an export window with no data, gives false rather than an
		// exception.
		Assert.assertFalse(client.importCsv(124, "1-2"));
		Assert.assertFalse(client.exportCsv(124, new Date(0), new Date(1000)));
	}

	private static boolean containsFile(List<ImportFile> files, String name) {
		for (ImportFile file : files) {
			if (file.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void testExportWritesTheBinaryForm() throws Exception {
		importSamples(125, T0 + 172800000, 3, 100);
		Assert.assertTrue(client.export(125, new Date(T0 + 172800000), new Date(T0 + 172800200)));
		byte[] written = Files.readAllBytes(
				java.nio.file.Paths.get("target/pms-files/125/" + (T0 + 172800000) + "-" + (T0 + 172800200) + ".ecg"));
		// 72 bytes: 3 samples × 12 leads × 2 bytes, with a slot for every lead even though the CSV
		// had columns for only three.
		Assert.assertEquals(3 * EcgLead.count() * 2, written.length);
		// Sample 2: I = 2, II = -6.
		Assert.assertEquals(2, (short) (((written[48] & 0xff) << 8) | (written[49] & 0xff)));
		Assert.assertEquals(-6, (short) (((written[50] & 0xff) << 8) | (written[51] & 0xff)));
		Assert.assertFalse(client.export(125, new Date(0), new Date(1000)));
	}
}
