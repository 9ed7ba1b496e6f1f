/*
 * Answers SOAP requests over a folder tree that has one folder per volume. handle reads the body,
 * splits off any multipart attachments by Content-ID, parses the envelope and passes the
 * operation's local name to dispatch. Apart from GetSystemVolumeNames and Login, every operation
 * needs a session from Login whose volume equals the header's TargetVolume. File ids are drawn
 * from the counter that job ids also use, once for each path, version and volume, and they are
 * kept in two maps so SubmitJob can turn an id back into a path. SubmitJob queues the run on one
 * worker thread and updates the job map that SelectJobs reads: Pending, then Running, then
 * Succeeded or Failed.
 */
package server;

import com.obvivio.reportapi.engine.ServerContext;

import host.ReportHost;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the report server's SOAP web service (the volume API the idapi client calls), over a
 * data folder of this machine: one folder per volume and a users file, users.txt, with lines
 * name;password;Id;HomeFolder;Description;EmailAddress. The latest version of a file is the plain
 * file; older versions are kept beside it as "name;version". Jobs run a design through the BIRT
 * engine with the app context the server gives (see host.ReportHost). Failures answer a SOAP Fault
 * holding ErrorCode and Description, with HTTP status 200.
 *
 * Usage: VolumeServer PORT DATAFOLDER
 */
public class VolumeServer {

	static final String NS = "http://schemas.obvivio.com/actuate11";

	private final Path data;
	private HttpServer http;
	private String url;
	private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
	private final Map<String, String> files = new ConcurrentHashMap<>();
	private final Map<String, String> ids = new ConcurrentHashMap<>();
	private final Map<String, Map<String, String>> jobs = new ConcurrentHashMap<>();
	private final AtomicInteger counter = new AtomicInteger(1000);
	private final ExecutorService jobRunner = Executors.newSingleThreadExecutor();

	public static void main(String[] args) throws IOException {
		VolumeServer server = new VolumeServer(Paths.get(args[1]));
		System.out.println("Listening on " + server.start(Integer.parseInt(args[0])));
	}

	public VolumeServer(Path data) {
		this.data = data.toAbsolutePath();
	}

	/** Starts listening on localhost (port 0: a free port); returns the server's URL. */
	public String start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::handle);
		http.start();
		url = "http://localhost:" + http.getAddress().getPort();
		return url;
	}

	public void stop() {
		http.stop(0);
		jobRunner.shutdownNow();
	}

	static class Fault extends Exception {
		final String code;

		Fault(String code, String description) {
			super(description);
			this.code = code;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String response;
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			Map<String, byte[]> parts = new LinkedHashMap<>();
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase().startsWith("multipart/related"))
				body = multipart(body, type.replaceAll("(?i).*boundary=\"?([^;\"]+).*", "$1"), parts);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
			Element header = child(envelope, "Header");
			Element request = firstElement(child(envelope, "Body"));
			String op = request.getTagName().substring(request.getTagName().indexOf(':') + 1);
			response = envelope(dispatch(op, header, request, parts));
		} catch (Exception e) {
			String code = e instanceof Fault ? ((Fault) e).code : "1";
			String text = esc(e instanceof Fault ? e.getMessage() : String.valueOf(e));
			response = envelope("<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>" + text
					+ "</faultstring><detail><ErrorCode>" + code + "</ErrorCode><Description>" + text
					+ "</Description></detail></SOAP-ENV:Fault>");
		}
		byte[] out = response.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	/**
	 * Splits a multipart/related body: returns the first part (the envelope, which must be
	 * text/xml), keeps the rest by Content-ID.
	 */
	private static byte[] multipart(byte[] body, String boundary, Map<String, byte[]> parts) throws Fault {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		byte[] first = null;
		for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
			if (!part.startsWith("\r\n") || part.trim().isEmpty())
				continue;
			int end = part.indexOf("\r\n\r\n");
			String headers = part.substring(2, end);
			String content = part.substring(end + 4);
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			String id = headers.replaceAll("(?is).*content-id:\\s*<?([^>\\r\\n]*)>?.*", "$1").trim();
			if (first == null) {
				if (!headers.matches("(?is).*content-type:\\s*text/xml.*"))
					throw new Fault("1", "The SOAP part is not text/xml");
				first = bytes;
			} else
				parts.put(id, bytes);
		}
		return first;
	}

	private String dispatch(String op, Element header, Element request, Map<String, byte[]> parts) throws Exception {
		if (op.equals("GetSystemVolumeNames")) {
			StringBuilder sb = new StringBuilder("<GetSystemVolumeNamesResponse xmlns=\"" + NS + "\"><VolumeNameList>");
			try (Stream<Path> s = Files.list(data)) {
				for (Path p : s.filter(Files::isDirectory).sorted().collect(Collectors.toList()))
					sb.append("<String>").append(esc(p.getFileName().toString())).append("</String>");
			}
			return sb.append("</VolumeNameList></GetSystemVolumeNamesResponse>").toString();
		}
		String volume = text(header, "TargetVolume");
		if (op.equals("Login"))
			return login(volume, text(request, "User"), text(request, "Password"));
		String[] session = sessions.get(String.valueOf(text(header, "AuthId")));
		if (session == null || !session[1].equals(volume))
			throw new Fault("3", "Invalid AuthId for volume " + volume);
		Path root = data.resolve(volume);
		switch (op) {
		case "SelectFiles":
			return selectFiles(root, request);
		case "UploadFile":
			return upload(root, request, parts);
		case "DownloadFile":
			return download(root, text(request, "FileName"));
		case "Administrate":
			return administrate(root, request);
		case "SelectUsers":
			return selectUsers(request);
		case "SubmitJob":
			return submitJob(root, session, request);
		case "SelectJobs":
			return selectJobs(request);
		default:
			throw new Fault("2", "Unknown request " + op);
		}
	}

	private String login(String volume, String user, String password) throws Exception {
		String[] u = user(user);
		if (u == null || !u[1].equals(password == null ? "" : password))
			throw new Fault("4", "Unknown user or wrong password");
		if (volume == null || !Files.isDirectory(data.resolve(volume)))
			throw new Fault("5", "No such volume: " + volume);
		String authId = UUID.randomUUID().toString();
		sessions.put(authId, new String[] { user, volume, authId });
		return "<LoginResponse xmlns=\"" + NS + "\"><AuthId>" + authId + "</AuthId></LoginResponse>";
	}

	private String[] user(String name) throws IOException {
		for (String line : Files.readAllLines(data.resolve("users.txt"))) {
			String[] u = line.split(";", -1);
			if (!line.startsWith("#") && u.length == 6 && u[0].equals(name))
				return u;
		}
		return null;
	}

	private String selectUsers(Element request) throws Exception {
		List<String> fields = values(child(request, "ResultDef"), "String");
		List<String> names = List.of("Id", "HomeFolder", "Description", "EmailAddress");
		StringBuilder sb = new StringBuilder("<SelectUsersResponse xmlns=\"" + NS + "\"><Users>");
		for (String name : values(child(request, "NameList"), "String")) {
			String[] u = user(name);
			if (u == null)
				throw new Fault("6", "Unknown user " + name);
			sb.append("<User><Name>").append(esc(name)).append("</Name>");
			for (String f : fields)
				if (names.contains(f))
					sb.append('<').append(f).append('>').append(esc(u[2 + names.indexOf(f)])).append("</").append(f).append('>');
			sb.append("</User>");
		}
		return sb.append("</Users></SelectUsersResponse>").toString();
	}

	/** A volume path (with an optional ";version") as a file of the volume folder. */
	private static Path file(Path root, String name) throws Fault {
		Path p = root.resolve(name.replaceFirst("^/+", "").replaceFirst(";\\d+$", "")).normalize();
		if (!p.startsWith(root) || p.equals(root))
			throw new Fault("7", "Invalid file name " + name);
		return p;
	}

	/** The numbers of the older versions kept beside a file. */
	private static List<Integer> olderVersions(Path p) throws IOException {
		List<Integer> versions = new ArrayList<>();
		if (Files.isDirectory(p.getParent()))
			try (Stream<Path> s = Files.list(p.getParent())) {
				String prefix = p.getFileName() + ";";
				s.map(f -> f.getFileName().toString()).filter(n -> n.startsWith(prefix))
						.forEach(n -> versions.add(Integer.valueOf(n.substring(prefix.length()))));
			}
		versions.sort(null);
		return versions;
	}

	private static int latestVersion(Path p) throws IOException {
		List<Integer> older = olderVersions(p);
		return older.isEmpty() ? 1 : older.get(older.size() - 1) + 1;
	}

	private String id(Path root, Path p, int version) {
		String key = root.relativize(p) + ";" + version + "@" + root.getFileName();
		return ids.computeIfAbsent(key, k -> {
			String id = String.valueOf(counter.incrementAndGet());
			files.put(id, k);
			return id;
		});
	}

	private String selectFiles(Path root, Element request) throws Exception {
		Path folder = root.resolve(text(request, "WorkingFolderName").replaceFirst("^/+", "")).normalize();
		if (!folder.startsWith(root) || !Files.isDirectory(folder))
			throw new Fault("8", "No such folder " + text(request, "WorkingFolderName"));
		boolean recursive = Boolean.parseBoolean(text(request, "Recursive"));
		boolean latestOnly = Boolean.parseBoolean(text(request, "LatestVersionOnly"));
		String match = text(child(request, "Search"), "Match");
		String pattern = match == null ? ".*" : match.replace(".", "\\.").replace("*", ".*").replace("?", ".");
		List<String> fields = values(child(request, "ResultDef"), "String");
		StringBuilder sb = new StringBuilder("<SelectFilesResponse xmlns=\"" + NS + "\"><ItemList>");
		try (Stream<Path> s = recursive ? Files.walk(folder) : Files.list(folder)) {
			for (Path p : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
				String name = p.getFileName().toString();
				String type = name.substring(name.lastIndexOf('.') + 1);
				if (name.contains(";") || !type.matches("(?i)" + pattern))
					continue;
				List<Integer> versions = new ArrayList<>();
				versions.add(latestVersion(p));
				if (!latestOnly)
					versions.addAll(olderVersions(p));
				for (int v : versions) {
					Map<String, String> item = new LinkedHashMap<>();
					item.put("Id", id(root, p, v));
					item.put("Name", folder.relativize(p).toString().replace('\\', '/'));
					item.put("FileType", type.toUpperCase());
					item.put("Version", String.valueOf(v));
					sb.append("<File>");
					for (Map.Entry<String, String> e : item.entrySet())
						if (fields.isEmpty() || fields.contains(e.getKey()))
							sb.append('<').append(e.getKey()).append('>').append(esc(e.getValue())).append("</").append(e.getKey()).append('>');
					sb.append("</File>");
				}
			}
		}
		return sb.append("</ItemList></SelectFilesResponse>").toString();
	}

	/** Stores content as a file of the volume: a new version, or in place of the latest one. */
	private String store(Path root, String name, byte[] content, boolean newVersion) throws IOException, Fault {
		Path p = file(root, name);
		Files.createDirectories(p.getParent());
		if (newVersion && Files.exists(p))
			Files.move(p, p.resolveSibling(p.getFileName() + ";" + latestVersion(p)));
		Files.write(p, content);
		return id(root, p, latestVersion(p));
	}

	private String upload(Path root, Element request, Map<String, byte[]> parts) throws Exception {
		Element newFile = child(request, "NewFile");
		Element content = child(request, "Content");
		String data = text(content, "ContentData");
		byte[] bytes = data != null ? Base64.getMimeDecoder().decode(data) : parts.get(text(content, "ContentId"));
		if (bytes == null)
			throw new Fault("9", "No content for " + text(newFile, "Name"));
		String id = store(root, text(newFile, "Name"), bytes, !"ReplaceLatestDropDependency".equals(text(newFile, "Versioning")));
		return "<ACTU:UploadFileResponse xmlns:ACTU=\"" + NS + "\"><FileId>" + id + "</FileId></ACTU:UploadFileResponse>";
	}

	/** The file holding a volume path's version: the plain file for the latest or no version, else "name;N". */
	private static Path versionFile(Path root, String name) throws IOException, Fault {
		Path p = file(root, name);
		if (name.matches(".*;\\d+$") && Integer.parseInt(name.replaceFirst(".*;", "")) != latestVersion(p))
			return p.resolveSibling(p.getFileName() + name.replaceFirst(".*;", ";"));
		return p;
	}

	private String download(Path root, String name) throws Exception {
		Path p = versionFile(root, name);
		if (!Files.isRegularFile(p))
			throw new Fault("10", "No such file " + name);
		return "<DownloadFileResponse xmlns=\"" + NS + "\"><File><Name>" + esc(name) + "</Name></File><Content><ContentData>"
				+ Base64.getEncoder().encodeToString(Files.readAllBytes(p)) + "</ContentData></Content></DownloadFileResponse>";
	}

	private String administrate(Path root, Element request) throws Exception {
		for (Element op : elements(request, "AdminOperation"))
			for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element))
					continue;
				Element e = (Element) n;
				if (e.getTagName().equals("DeleteFile")) {
					// A name with ";N" deletes that version alone; without it, every version.
					List<Path> paths = new ArrayList<>();
					List<Path> promote = new ArrayList<>();
					for (String name : values(child(e, "NameList"), "String")) {
						Path p = versionFile(root, name);
						if (name.matches(".*;\\d+$") && p.equals(file(root, name)))
							promote.add(p);
						if (!Files.isRegularFile(p))
							throw new Fault("10", "No such file " + name);
						paths.add(p);
					}
					for (Path p : paths) {
						if (!p.getFileName().toString().contains(";") && !promote.contains(p))
							for (int v : olderVersions(p))
								Files.delete(p.resolveSibling(p.getFileName() + ";" + v));
						Files.deleteIfExists(p);
					}
					// The highest older version of a deleted latest version becomes the plain file.
					for (Path p : promote) {
						List<Integer> older = olderVersions(p);
						if (!Files.exists(p) && !older.isEmpty())
							Files.move(p.resolveSibling(p.getFileName() + ";" + older.get(older.size() - 1)), p);
					}
				} else if (e.getTagName().equals("MoveFile")) {
					Path from = file(root, text(e, "Name"));
					Path to = file(root, text(e, "Target"));
					if (!Files.isRegularFile(from))
						throw new Fault("10", "No such file " + text(e, "Name"));
					if (Files.exists(to) && !Boolean.parseBoolean(text(e, "ReplaceExisting")))
						throw new Fault("11", "Target exists: " + text(e, "Target"));
					Files.createDirectories(to.getParent());
					for (int v : olderVersions(from))
						Files.move(from.resolveSibling(from.getFileName() + ";" + v), to.resolveSibling(to.getFileName() + ";" + v),
								StandardCopyOption.REPLACE_EXISTING);
					Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
				} else
					throw new Fault("2", "Unknown operation " + e.getTagName());
			}
		return "<AdministrateResponse xmlns=\"" + NS + "\"/>";
	}

	private String submitJob(Path root, String[] session, Element request) throws Exception {
		String input = text(request, "InputFileName");
		if (input == null && files.containsKey(String.valueOf(text(request, "InputFileId")))) {
			String key = files.get(text(request, "InputFileId"));
			input = "/" + key.substring(0, key.lastIndexOf(';'));
		}
		if (input == null || !Files.isRegularFile(file(root, input)))
			throw new Fault("10", "No such input file");
		String design = input.startsWith("/") ? input : "/" + input;
		Element requested = child(request, "RequestedOutputFile");
		String output = requested == null ? design.replaceFirst("\\.[^./]*$", "") + ".html" : text(requested, "Name");
		String outputName = output.startsWith("/") ? output : "/" + output;
		Map<String, List<String>> params = new LinkedHashMap<>();
		for (Element p : elements(request, "ParameterValue"))
			params.computeIfAbsent(text(p, "Name"), k -> new ArrayList<>()).add(text(p, "Value"));
		String jobId = String.valueOf(counter.incrementAndGet());
		Map<String, String> job = new ConcurrentHashMap<>();
		job.put("JobId", jobId);
		job.put("JobName", String.valueOf(text(request, "JobName")));
		job.put("State", "Pending");
		jobs.put(jobId, job);
		jobRunner.submit(() -> {
			job.put("State", "Running");
			job.put("StartTime", Instant.now().toString());
			try {
				Path out = Files.createTempFile("job", outputName.substring(outputName.lastIndexOf('.')));
				Map<String, Object> context = new HashMap<>();
				context.put("ServerURL", url);
				context.put("ServerUserName", session[0]);
				context.put("ServerContext", new ServerContext(session[1], session[2]));
				int rc;
				try (InputStream in = Files.newInputStream(file(root, design))) {
					rc = ReportHost.runDesign(design, in, out.toString(), params, root.resolve("Resources").toString(), context);
				}
				String id = store(root, outputName, Files.readAllBytes(out), true);
				Files.delete(out);
				job.put("ActualOutputFileId", id);
				job.put("ActualOutputFileName", outputName + ";" + latestVersion(file(root, outputName)));
				job.put("State", rc == 0 ? "Succeeded" : "Failed");
			} catch (Exception e) {
				job.put("State", "Failed");
			}
			job.put("CompletionTime", Instant.now().toString());
		});
		return "<SubmitJobResponse xmlns=\"" + NS + "\"><JobId>" + jobId + "</JobId></SubmitJobResponse>";
	}

	private String selectJobs(Element request) throws Exception {
		List<String> fields = values(child(request, "ResultDef"), "String");
		StringBuilder sb = new StringBuilder("<SelectJobsResponse xmlns=\"" + NS + "\"><Jobs>");
		for (String id : values(child(request, "IdList"), "String")) {
			Map<String, String> job = jobs.get(id);
			if (job == null)
				throw new Fault("12", "No such job " + id);
			sb.append("<JobProperties>");
			for (String f : fields)
				if (job.containsKey(f))
					sb.append('<').append(f).append('>').append(esc(job.get(f))).append("</").append(f).append('>');
			sb.append("</JobProperties>");
		}
		return sb.append("</Jobs></SelectJobsResponse>").toString();
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The first child element whose tag name, without a prefix, is name. */
	private static Element child(Element parent, String name) {
		if (parent != null)
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && ((Element) n).getTagName().replaceFirst("^.*:", "").equals(name))
					return (Element) n;
		return null;
	}

	private static Element firstElement(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	private static List<Element> elements(Element base, String name) {
		List<Element> list = new ArrayList<>();
		if (base != null) {
			NodeList nl = base.getElementsByTagName(name);
			for (int i = 0; i < nl.getLength(); i++)
				list.add((Element) nl.item(i));
		}
		return list;
	}

	/** The text of the first descendant of that name, or null. */
	private static String text(Element base, String name) {
		List<Element> list = elements(base, name);
		return list.isEmpty() ? null : list.get(0).getTextContent();
	}

	private static List<String> values(Element base, String name) {
		return elements(base, name).stream().map(Element::getTextContent).collect(Collectors.toList());
	}
}
