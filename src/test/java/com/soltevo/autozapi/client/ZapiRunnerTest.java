/*
 * Runs the client against a local stub controller started as a Python process for each test; the
 * stub writes its port as the first log line, then logs each request it receives. Tests cover
 * typed and raw calls, chained call settings, both paging styles, per-host throttling, and the
 * adjustable semaphore. Nested bean classes define the volume APIs the stub answers.
 */
package com.soltevo.autozapi.client;

import static org.junit.Assert.*;

import com.soltevo.autozapi.ApiExecutionException;
import com.soltevo.autozapi.marshal.ApiMarshallerFactory;
import com.soltevo.common.concurrent.AdjustableSemaphore;
import com.soltevo.common.zapi.annotation.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import com.google.common.collect.Lists;

import javax.xml.bind.annotation.*;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.stream.StreamSource;

import org.junit.*;

public class ZapiRunnerTest {

	private File log;
	private Process controller;
	private ZapiTarget target;
	private ZapiRunner runner;

	@Before
	public void startController() throws Exception {
		log = File.createTempFile("controller", ".log");
		controller = new ProcessBuilder("python3", "stubs/controller.py", "0").redirectOutput(log).start();
		// The port is only complete once a full line is written, so startup polls until the log
		// ends in a newline.
		while (!log().endsWith("\n")) {
			Thread.sleep(20);
		}
		target = target("localhost", Integer.parseInt(log().trim()));
		runner = new ZapiRunnerFactory().createZapiRunner(target);
	}

	@After
	public void stopController() {
		controller.destroy();
	}

	@Test
	public void runsTypedCalls() throws Exception {
		// The first two runners use a shared context and a per-call context; the third repeats v1
		// on the same stub, which rejects it with errno 17.
		create(new ZapiRunner(target, new ApiMarshallerFactory(VolumeCreate.class, Volume.class)), "v1");
		create(new ZapiRunner(target, new EncodingContext()), "v2");
		try {
			create(runner, "v1");
			fail();
		} catch (ApiExecutionException e) {
			assertEquals(17, e.getErrorCode());
			assertEquals("Volume v1 already exists", e.getErrorReason());
		}
	}

	@Test
	public void invokesRawXml() throws Exception {
		// invoke returns a failed reply with its error code rather than throwing.
		assertEquals(13005, runner.invoke(api("<system-get-version/>")).getErrorCode());
		create(runner, "v1");
		RawXmlZapiResponse response = runner.invoke(
				XMLInputFactory.newInstance().createXMLEventReader(new StringReader("<volume-get-iter/>")));
		assertEquals(ZapiResponse.Status.PASSED, response.getStatus());
		// The raw results text is the created volume's name.
		assertEquals("v1", response.getResults().getTextContent());
	}

	@Test
	public void callsOnBehalfOfAVServerWithChainedSettings() throws Exception {
		create(runner.withApplicationName("app").withIntent("audit").withRequestProperty("X-Trace", "t1")
				.withVServer("vs1"), "v1");
		// The stub's log line shows all four chained settings, three as root attributes and one as
		// an added header next to Content-Type.
		assertTrue(log(), log().contains("volume-create intent=\"audit\" nmsdk_app=\"app\" version=\"1.0\" vfiler=\"vs1\""
				+ " {'Content-Type': 'text/xml', 'X-Trace': 't1'"));
		// Volumes made under vs1 are listed only by a runner scoped to vs1 through withVFiler.
		assertEquals("[]", runner.list(new VolumeGetIter()).toString());
		assertEquals("[v1]", runner.withVFiler("vs1").list(new VolumeGetIter()).toString());
	}

	@Test
	public void listsInPages() throws Exception {
		for (int i = 0; i < 5; i++) {
			create(runner, "v" + i);
		}
		String volumes = "[v0, v1, v2, v3, v4]";
		assertEquals(volumes, runner.list(new VolumeGetIter()).toString());
		// Paged requests send max-records 2, so five volumes span three pages in each style, and
		// every style must return the same names in order.
		assertEquals(volumes, runner.list(new VolumeIter()).toString());
		assertEquals(volumes, runner.list(new VolumeListStart()).toString());
		try (CloseableIterator<Volume> iterator = runner.iterate(new VolumeListStart(), 2)) {
			assertEquals(volumes, Lists.newArrayList(iterator).toString());
		}
		// One next call for the unsized list plus three for pages of 2, 2 and 1 make 4; each of
		// the two iterations ends once.
		assertEquals(4, count("volume-list-info-iter-next"));
		assertEquals(2, count("volume-list-info-iter-end"));
	}

	@Test(timeout = 20000)
	public void throttlesCallsPerHost() throws Exception {
		ZapiRunnerFactory factory = new ZapiRunnerFactory(1);
		ZapiRunner sameHost = factory.createZapiRunner(target);
		try (ServerSocket silent = new ServerSocket(0)) {
			// A socket that accepts but never replies keeps a call hung until its one-second read
			// timeout.
			ZapiRunner unanswered = factory.createZapiRunner(target("localhost", silent.getLocalPort())).withReadTimeout(1000);
			long start = System.nanoTime();
			Future<?> waiting = hang(unanswered, silent);
			factory.createZapiRunner(target("127.0.0.1", target.getUrl().getPort())).invoke(api("<a/>"));
			assertFalse(waiting.isDone());
			// A same-host call must wait for the hung call's permit, so at least a second has
			// elapsed when it returns.
			sameHost.invoke(api("<a/>"));
			assertTrue(System.nanoTime() - start >= 1000000000L);

			// With a limit of two, a same-host call runs beside a hung one, which is still pending
			// after it returns.
			factory.setMaxConcurrentApiCalls(2);
			waiting = hang(unanswered, silent);
			sameHost.invoke(api("<a/>"));
			assertFalse(waiting.isDone());
		}
	}

	@Test
	public void semaphoreLowersItsMaximumAsPermitsComeBack() throws Exception {
		AdjustableSemaphore semaphore = new AdjustableSemaphore(2);
		semaphore.acquire(2);
		// Lowering to 1 with both permits out: the first release is absorbed, and only the second
		// makes one permit available.
		semaphore.setMaxPermits(1);
		semaphore.release();
		assertFalse(semaphore.tryAcquire());
		semaphore.release();
		assertTrue(semaphore.tryAcquire());
		assertFalse(semaphore.tryAcquire());
		// Null lifts the cap to Integer.MAX_VALUE, releasing so many permits that 1000 can be
		// taken at once.
		semaphore.setMaxPermits(null);
		assertTrue(semaphore.tryAcquire(1000));
	}

	/**
	 * Returns once the silent socket has accepted the call's connection, so the call is known to
	 * be in flight.
	 */
	private static Future<?> hang(ZapiRunner runner, ServerSocket silent) throws Exception {
		Future<?> call = CompletableFuture.runAsync(() -> runner.invoke(api("<a/>")));
		silent.accept();
		return call;
	}

	private static ZapiTarget target(String host, int port) throws Exception {
		return new ZapiTarget(new URL("http", host, port, "/"), ZapiTargetType.FILER);
	}

	private static StreamSource api(String xml) {
		return new StreamSource(new StringReader(xml));
	}

	private String log() throws IOException {
		return new String(Files.readAllBytes(log.toPath()));
	}

	private int count(String api) throws IOException {
		// Counts the API name followed by a space; the -1 limit keeps trailing empty pieces so a
		// match at the end still counts.
		return log().split(api + " ", -1).length - 1;
	}

	private static void create(ZapiRunner runner, String name) {
		VolumeCreate volumeCreate = new VolumeCreate();
		volumeCreate.name = name;
		runner.run(volumeCreate);
	}

	@XmlRootElement(name = "volume-create")
	public static class VolumeCreate implements APIRequest<Volume> {
		public String name;
	}

	/** A listed volume, and the empty answer to volume-create. */
	public static class Volume implements APIResponse<VolumeCreate> {
		public String name;

		public String toString() { return name; }
	}

	@XmlRootElement(name = "volume-list-info-iter-start")
	public static class VolumeListStart implements IterStartAPIRequest<VolumeListStartResult, Volume> {
	}

	/**
	 * Carries the tag and record total from the start reply.
	 */
	public static class VolumeListStartResult extends Paged implements IterStartAPIResponse<VolumeListStart> {
		public int records;

		public String getTag() { return tag; }

		public int getRecords() { return records; }
	}

	/**
	 * Shared tag, page size and next-tag fields; setTag and getNextTag satisfy the paged request
	 * and response interfaces in subclasses.
	 */
	public static class Paged {
		public String tag;
		@XmlElement(name = "max-records")
		public Integer maxRecords = 2;
		@XmlElement(name = "next-tag")
		public String nextTag;

		public void setTag(String tag) { this.tag = tag; }

		public String getNextTag() { return nextTag; }
	}

	@XmlRootElement(name = "volume-get-iter")
	public static class VolumeGetIter extends Paged implements GetIterAPIRequest<VolumeGetIterResult, Volume> {
	}

	@XmlRootElement(name = "volume-iter")
	public static class VolumeIter extends Paged implements IterAPIRequest<VolumeIterResult, Volume> {
	}

	public static class VolumeGetIterResult extends Paged implements GetIterAPIResponse<VolumeGetIter> {
		/**
		 * Records come wrapped in attributes-list here, whereas VolumeIterResult wraps them in
		 * records.
		 */
		@XmlElementWrapper(name = "attributes-list")
		@XmlElement(name = "volume-info")
		public List<Volume> records = new ArrayList<Volume>();

		public List<Volume> getRecords() { return records; }
	}

	public static class VolumeIterResult extends Paged implements IterAPIResponse<VolumeIter> {
		@XmlElementWrapper(name = "records")
		@XmlElement(name = "volume-info")
		public List<Volume> records = new ArrayList<Volume>();

		public List<Volume> getRecords() { return records; }
	}
}
