/*
 * Runs AppsUpdate end to end. Each test writes a client configuration into a fresh client
 * directory, starts AppsUpdate as a separate JVM there, and checks its exit code, its merged
 * output and the resulting files. The server is UpdateServer, started once for the class on a free
 * port and serving one shared root directory. Tests add their own appsType folders beside those
 * prepared in startServer. Normally config writes conf/application.xml before run; the config test
 * runs first without it on purpose.
 */
package ru.seltevo.bgbilling.utils.apps.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Обновление запускается как у пользователя: отдельная JVM в каталоге клиента, против заглушки сервера из stubs/.
 */
class AppsUpdateTest
{
    /**
     * Child processes use the same Java installation as the test JVM.
     */
    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    /**
     * Made absolute because the child JVMs run with the client directory as their working
     * directory.
     */
    private static final String CLASSES = Paths.get("target", "classes").toAbsolutePath().toString();

    /**
     * Holds every started server process, including the HTTPS one, so all of them are stopped
     * after the class.
     */
    private static final List<Process> servers = new ArrayList<>();

    /**
     * Static, so one directory is shared by all tests and served by the single server; files a
     * test adds here stay for later tests.
     */
    @TempDir
    static Path root;	// каталог сервера

    /**
     * One per test, so every test starts from an empty client directory.
     */
    @TempDir
    Path client;	// каталог клиентского приложения

    private static String url;

    @BeforeAll
    static void startServer() throws Exception
    {
        write(root.resolve("files.dat"), "files v2");
        // An appsType with no libraries and no files, for cases where only the request or the
        // config matters.
        Files.createDirectories(root.resolve("empty"));
        // The remove appsType serves only lib/common/a.jar, which libraryRemoval and https rely
        // on.
        write(root.resolve("remove/lib/common/a.jar"), "A");
        // Port 0 lets the OS pick a free port; the real address comes back from the server's first
        // output line.
        url = startServer(root.toString(), "0");
    }

    @AfterAll
    static void stopServers()
    {
        servers.forEach(Process::destroy);
    }

    @Test
    void config() throws Exception
    {
        assertTrue(run(1).contains("Не найден конфигурационный файл - application.xml"));

        write(client.resolve("conf/application.xml"), "<config/>");
        assertTrue(run(1).contains("В файле conf/application.xml не установлен параметр"));

        config(url + "conf", "empty", "");
        // my.xml differs only in its server URL, so the two runs below can tell which file was
        // read.
        write(client.resolve("my.xml"), Files.readString(client.resolve("conf/application.xml")).replace(url + "conf", url + "my/clientUpdate"));
        // With -Dsetup.name=my, the test expects my.xml to be read; its URL already ends in
        // /clientUpdate and appears once, while the plain conf URL gets /clientUpdate appended.
        assertTrue(run(0, "-Dsetup.name=my").contains(url + "my/clientUpdate?appsType=empty&action=getAppsLibInfos"));
        assertTrue(run(0).contains(url + "conf/clientUpdate?appsType=empty&action=getAppsLibInfos"));
    }

    @Test
    void librarySync() throws Exception
    {
        // The server offers common/a.jar, which the client lacks, and a newer ext/b.jar; the
        // client also has c.jar in a type the server does not list, and a non-jar file in ext.
        write(root.resolve("sync/lib/common/a.jar"), "A");
        write(root.resolve("sync/lib/ext/b.jar"), "B2");
        write(client.resolve("lib/ext/b.jar"), "B1");
        write(client.resolve("lib/custom/c.jar"), "C");
        write(client.resolve("lib/ext/notes.txt"), "N");
        config(url, "sync", "");

        run(0);
        assertEquals("A", Files.readString(client.resolve("lib/common/a.jar")));
        assertEquals("B2", Files.readString(client.resolve("lib/ext/b.jar")));
        assertEquals("files v2", Files.readString(client.resolve("conf/files.dat")));
        // c.jar is in a type the server does not send and notes.txt is not a jar, so both are
        // expected to stay.
        assertTrue(Files.exists(client.resolve("lib/custom/c.jar")));
        assertTrue(Files.exists(client.resolve("lib/ext/notes.txt")));

        // Every hash matches on the second run, so nothing is expected to be downloaded.
        assertTrue(run(0).contains("БИБЛИОТЕКИ ДЛЯ ЗАГРУЗКИ:\n\tне найдены"));
    }

    @Test
    void libraryRemoval() throws Exception
    {
        write(client.resolve("lib/common/a.jar"), "A");
        write(client.resolve("lib/common/old.jar"), "OLD");

        config(url, "empty", "");
        run(0);
        // The empty appsType lists no library types, so nothing in lib/common is expected to be
        // removed.
        assertTrue(Files.exists(client.resolve("lib/common/old.jar")));

        config(url, "remove", "");
        run(0);
        // Once the server lists common, a jar there that the server does not send is expected to
        // be deleted, and a.jar kept.
        assertFalse(Files.exists(client.resolve("lib/common/old.jar")));
        assertTrue(Files.exists(client.resolve("lib/common/a.jar")));
    }

    @Test
    void fileSync() throws Exception
    {
        write(root.resolve("files/files/conf/x.properties"), "x=2");
        write(root.resolve("files/files/docs.txt"), "docs");
        write(root.resolve("files/files/edited.txt"), "new");
        // Files keep their relative path unless todir.properties names a directory; here docs.txt
        // is sent as doc/docs.txt.
        write(root.resolve("files/todir.properties"), "docs.txt=doc");
        write(client.resolve("conf/x.properties"), "x=1");
        write(client.resolve("edited.txt"), "mine");
        write(client.resolve("edited.txt.orig"), "old");
        config(url, "files", "");

        run(0);
        assertEquals("x=2", Files.readString(client.resolve("conf/x.properties")));
        assertEquals("docs", Files.readString(client.resolve("doc/docs.txt")));
        // When a .orig copy exists, the test expects the user's edited.txt to be kept and the
        // server version written to edited.txt.orig.
        assertEquals("mine", Files.readString(client.resolve("edited.txt")));
        assertEquals("new", Files.readString(client.resolve("edited.txt.orig")));

        write(root.resolve("escape/files/evil.txt"), "evil");
        // The todir value .. makes the server send the client name ../evil.txt, which points
        // outside the client directory.
        write(root.resolve("escape/todir.properties"), "evil.txt=..");
        config(url, "escape", "");
        assertTrue(run(1).contains("Недопустимый путь"));
        // resolveSibling gives the parent of the client directory, where the escaping file would
        // have landed.
        assertFalse(Files.exists(client.resolveSibling("evil.txt")));
    }

    @Test
    void https() throws Exception
    {
        // Creates a self-signed RSA key pair, valid for two days, in a PKCS12 store for the HTTPS
        // server to load.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-keyalg", "RSA", "-dname", "CN=somehost", "-alias", "server", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", root.resolve("server.p12").toString(), "-storepass", "secret")
            .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // A second server on the same root; it joins servers, so it is stopped after all tests.
        String httpsUrl = startServer(root.toString(), "0", root.resolve("server.p12").toString(), "secret");

        config(httpsUrl, "remove", "");
        assertTrue(run(1).contains("Ошибка обновления"));

        // With server.update.check.ssl set to no, the update is expected to accept that
        // certificate and download a.jar.
        config(httpsUrl, "remove", "<param name=\"server.update.check.ssl\" value=\"no\"/>");
        run(0);
        assertEquals("A", Files.readString(client.resolve("lib/common/a.jar")));
    }

    @Test
    void errors() throws Exception
    {
        int closedPort;
        // Binds a free port and closes it again at once, so no server is expected to answer there.
        try( ServerSocket socket = new ServerSocket(0) )
        {
            closedPort = socket.getLocalPort();
        }
        config("http://127.0.0.1:" + closedPort + "/", "empty", "");
        assertTrue(run(1).contains("Ошибка обновления"));

        // There is no missing folder under root, so the server answers 404, which the output is
        // expected to name.
        config(url, "missing", "");
        assertTrue(run(1).contains("HTTP 404"));
    }

    @Test
    void sha256Hex() throws Exception
    {
        write(client.resolve("abc"), "abc");
        // The expected value is the 64-digit uppercase hex SHA-256 digest of the three bytes abc.
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", AppsUpdate.sha256Hex(client.resolve("abc").toFile()));
    }

    /**
     * Запуск заглушки сервера, возвращает её адрес.
     */
    private static String startServer(String... args) throws Exception
    {
        // Launches the server source file directly, with target/classes on the class path so it
        // can call AppsUpdate.sha256Hex; the source path resolves against the test's working
        // directory.
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-cp", CLASSES, "stubs/UpdateServer.java"));
        command.addAll(Arrays.asList(args));
        // stderr goes to the test's output so server stack traces are visible, while stdout stays
        // a pipe for the address line.
        Process server = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        servers.add(server);
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        // A null line means the server exited before printing, for example when the keystore
        // failed to load.
        assertTrue(line != null && line.startsWith("UpdateServer: "), "заглушка не запустилась: " + line);
        return line.substring("UpdateServer: ".length());
    }

    private static void write(Path file, String text) throws Exception
    {
        // Creates parent directories so callers can write deep paths directly; an existing file is
        // overwritten.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private void config(String serverUrl, String appsType, String extra) throws Exception
    {
        // lib is created even when a test puts no jars there.
        Files.createDirectories(client.resolve("lib"));
        // conf/application.xml is rewritten on every call, so a later config replaces the earlier
        // one; extra is inserted as raw XML.
        write(client.resolve("conf/application.xml"), "<config>\n<param name=\"server.update.url\" value=\"" + serverUrl + "\"/>\n"
            + "<param name=\"server.apps.type\" value=\"" + appsType + "\"/>\n" + extra + "\n</config>\n");
    }

    /**
     * Запуск обновления в каталоге клиента, возвращает его вывод.
     */
    private String run(int exitCode, String... properties) throws Exception
    {
        // Properties go before -cp and so become JVM options: run(0, "-Dsetup.name=my") gives java
        // -Dsetup.name=my -cp <classes> <AppsUpdate class>.
        List<String> command = new ArrayList<>(Arrays.asList(properties));
        command.add(0, JAVA);
        command.addAll(Arrays.asList("-cp", CLASSES, AppsUpdate.class.getName()));
        // stderr is merged into stdout so that error messages appear in the returned text.
        ProcessBuilder processBuilder = new ProcessBuilder(command).directory(client.toFile()).redirectErrorStream(true);
        // Gives the child a UTF-8 locale so its Cyrillic output matches the UTF-8 decoding below.
        processBuilder.environment().put("LC_ALL", "C.UTF-8");
        Process process = processBuilder.start();
        // Reading everything before waitFor keeps the child from blocking on a full output pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is used as the assertion message, so a wrong exit code shows what AppsUpdate
        // printed.
        assertEquals(exitCode, process.waitFor(), output);
        return output;
    }
}
