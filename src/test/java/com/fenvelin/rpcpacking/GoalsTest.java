/*
 * Runs the BuildMojo, CompileMojo, DeployMojo and PackingMojo goals on the example project. Before
 * all tests, compileExample compiles example/ into target/example-classes. Before each test,
 * removeOutput deletes the jar and target/tmp, so no test sees files another test left. Each test
 * builds a MavenProject with project(), injects it and the excluded package through execute, and
 * runs the goal. It then reads the generated sources, the jar's entries, or what TestNexus
 * received.
 */
package com.fenvelin.rpcpacking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.stream.Collectors;

import javax.tools.ToolProvider;

import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.artifact.repository.ArtifactRepositoryPolicy;
import org.apache.maven.artifact.repository.MavenArtifactRepository;
import org.apache.maven.artifact.repository.layout.DefaultRepositoryLayout;
import org.apache.maven.plugin.Mojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import javassist.ClassPool;

/**
 * Runs each goal on example/'s classes as Maven joins it: the fields Maven injects are set, then
 * execute() is called, and each test reads what the goal leaves.
 */
public class GoalsTest {

    /**
     * Output of compileExample; it is also the project's build output directory and its first
     * classpath entry.
     */
    static final File CLASSES = new File("target/example-classes");

    /**
     * Jar the compile goal is expected to leave. Deploy takes order-serviceRpc from its name as
     * the artifact id, which gives the path that assertUploaded checks.
     */
    static final File JAR = new File("target/order-serviceRpc.jar");

    /**
     * Folder the build goal writes generated sources into, which removeOutput clears before each
     * test.
     */
    static final Path TMP = Paths.get("target/tmp");

    /**
     * Path, without extension, of the interface generated for OrderController.
     */
    static final String SERVICE = "com/fenvelin/example/web/OrderControllerService";

    /**
     * The test run's own classpath. It is used both to compile example/ and as the project's
     * resolved dependencies.
     */
    static final String CLASSPATH = System.getProperty("java.class.path");

    /** With debug info, as Maven compiles by default. */
    @BeforeClass
    public static void compileExample() throws IOException {
        // -g, as Maven does by default, keeps debug information such as local variable names in
        // the classes.
        List<String> args = new ArrayList<String>(Arrays.asList("-g", "-d", CLASSES.getPath(), "-cp", CLASSPATH));
        args.addAll(Files.walk(Paths.get("example/src/main/java")).filter(p -> p.toString().endsWith(".java"))
                .map(Path::toString).collect(Collectors.toList()));
        CLASSES.mkdirs();
        // run returns 0 only on success, so a compile error in example/ fails every test in the
        // class at once.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
    }

    @Before
    public void removeOutput() throws IOException {
        JAR.delete();
        if (Files.exists(TMP)) {
            // Deepest paths come first, because File.delete removes a directory only once it is
            // empty.
            Files.walk(TMP).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /**
     * The project of example/ as Maven hands it over, with its dependencies resolved on the compile
     * classpath and, when a URL is given, a distributionManagement repository.
     */
    static MavenProject project(String repositoryUrl) {
        final List<String> classpath = new ArrayList<String>();
        classpath.add(CLASSES.getAbsolutePath());
        classpath.addAll(Arrays.asList(CLASSPATH.split(File.pathSeparator)));
        // Overridden to return the prepared list, with example's classes first, instead of
        // elements Maven would resolve.
        MavenProject project = new MavenProject() {
            @Override
            public List<String> getCompileClasspathElements() {
                return classpath;
            }
        };
        project.setGroupId("com.fenvelin.example");
        project.setArtifactId("order-service");
        project.setVersion("1.0.0");
        project.setArtifact(new DefaultArtifact("com.fenvelin.example", "order-service", "1.0.0", "compile", "jar", null,
                new DefaultArtifactHandler("jar")));
        project.getBuild().setOutputDirectory(CLASSES.getAbsolutePath());
        project.getBuild().setSourceDirectory(new File("example/src/main/java").getAbsolutePath());
        // With null, no repository is set, so getDistributionManagementArtifactRepository gives
        // null and deploy fails. Version 1.0.0 is a release, so the release repository set here is
        // the one deploy reads.
        if (repositoryUrl != null) {
            project.setReleaseArtifactRepository(new MavenArtifactRepository("nexus", repositoryUrl,
                    new DefaultRepositoryLayout(), new ArtifactRepositoryPolicy(), new ArtifactRepositoryPolicy()));
        }
        return project;
    }

    /**
     * Stands in for Maven's field injection. Both fields must be declared on the mojo class
     * itself, or getDeclaredField throws NoSuchFieldException.
     */
    static void execute(Mojo mojo, MavenProject project) throws Exception {
        inject(mojo, "project", project);
        // AuditController lives in this package, which is why the compile test expects it to be
        // missing from the jar.
        inject(mojo, "excludePackages", Collections.singletonList("com.fenvelin.example.internal"));
        mojo.execute();
    }

    private static void inject(Mojo mojo, String name, Object value) throws Exception {
        Field field = mojo.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(mojo, value);
    }

    static List<String> entries(byte[] jar) throws IOException {
        List<String> names = new ArrayList<String>();
        JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar));
        // Every jar read here must carry the manifest attribute IS_RPC_JAR with value YES, or the
        // calling test fails.
        assertEquals("YES", in.getManifest().getMainAttributes().getValue("IS_RPC_JAR"));
        for (JarEntry entry; (entry = in.getNextJarEntry()) != null; ) {
            names.add(entry.getName());
        }
        in.close();
        return names;
    }

    @Test
    public void buildWritesTheFeignClientSourceOnly() throws Exception {
        // A null URL means no repository, since the build goal does not deploy.
        execute(new BuildMojo(), project(null));

        String source = new String(Files.readAllBytes(TMP.resolve(SERVICE + ".java")), "UTF-8");
        // ORDER-SERVICE matches the artifactId order-service in upper case.
        assertTrue(source.contains("@FeignClient(value=\"ORDER-SERVICE\")"));
        // Paths get the class-level /order prefix, and a @RequestBody parameter is renamed to
        // bean.
        assertTrue(source.contains("@RequestMapping(value=\"/order/list\", method={RequestMethod.GET} )\n"
                + "\tpublic List<OrderDto> list(@RequestParam(value=\"status\",required=true) String status);"));
        assertTrue(source.contains("@RequestMapping(value=\"/order/save\", method={RequestMethod.POST} )\n"
                + "\tpublic void save(@RequestBody(required=true) List<OrderDto> bean);"));
        // The Locale parameter has no counterpart in the expected batch signature.
        assertTrue(source.contains("@RequestMapping(value=\"/order/batch\", method={RequestMethod.POST} )\n\tpublic void batch("
                + "@RequestParam(value=\"operator\",required=true) String operator,@RequestParam(value=\"note\",required=true) "
                + "String note,@RequestBody(required=true) List<OrderDto> bean);"));
        assertTrue(source.contains("import com.fenvelin.example.dto.OrderDto;"));
        // A void return type must not produce an import line.
        assertFalse(source.contains("import void"));
        // export, paid and size are expected to be absent: export is marked IgnoreRpcPacking, paid
        // is marked MQNotify, and size has no mapping.
        assertFalse(source.contains("export"));
        assertFalse(source.contains("paid"));
        assertFalse(source.contains("size"));
        // The build goal stops at source, so no class file and no jar are expected.
        assertFalse(Files.exists(TMP.resolve(SERVICE + ".class")));
        String health = new String(Files.readAllBytes(TMP.resolve("com/fenvelin/example/web/HealthControllerService.java")), "UTF-8");
        assertTrue(health.contains("@RequestMapping(value=\"/health\" )"));
        assertFalse(JAR.exists());
    }

    @Test
    public void compilePacksTheInterfaceAndTheBaseControllerSubclasses() throws Exception {
        execute(new CompileMojo(), project(null));

        List<String> entries = entries(Files.readAllBytes(JAR.toPath()));
        assertTrue(entries.containsAll(Arrays.asList(SERVICE + ".class", SERVICE + ".java",
                "com/fenvelin/example/web/UserController.class", "com/fenvelin/example/web/UserController.java")));
        // AuditController is excluded by its package. OrderController, which is not a
        // BaseController subclass, is expected to be left out too.
        assertFalse(entries.contains("com/fenvelin/example/internal/AuditController.class"));
        assertFalse(entries.contains("com/fenvelin/example/web/OrderController.class"));
        // javac's deprecation note for OrderDto must not land in the class file
        new ClassPool().makeClass(new FileInputStream(TMP.resolve(SERVICE + ".class").toFile())).getMethod("batch",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/util/List;)V");
    }

    @Test
    public void everyGoalFailsTheBuildWhenAStepThrows() throws Exception {
        // Pointing the output at target/no-classes is expected to make a step throw inside each
        // goal. Each goal must report this as a MojoExecutionException.
        for (Mojo mojo : new Mojo[] { new BuildMojo(), new CompileMojo(), new DeployMojo(), new PackingMojo() }) {
            MavenProject project = project(null);
            project.getBuild().setOutputDirectory(new File("target/no-classes").getAbsolutePath());
            try {
                execute(mojo, project);
                fail(mojo.getClass().getSimpleName() + " reported success");
            } catch (MojoExecutionException expected) {
            }
        }
    }

    @Test
    public void deployUploadsTheRpcJar() throws Exception {
        assertUploaded(new DeployMojo());
    }

    @Test
    public void packingRunsTheWholeFlowToNexus() throws Exception {
        assertUploaded(new PackingMojo());
    }

    private void assertUploaded(Mojo mojo) throws Exception {
        // TestNexus answers 201 to the PUT, so the upload is expected to succeed.
        try (TestNexus nexus = new TestNexus(201)) {
            execute(mojo, project(nexus.url()));

            // The groupId com.fenvelin.example becomes path segments under /repo, which is the
            // URL's own path.
            assertEquals("/repo/com/fenvelin/example/order-serviceRpc/1.0.0/order-serviceRpc-1.0.0.jar", nexus.path);
            // The uploaded body must equal the jar left on disk, byte for byte.
            assertArrayEquals(Files.readAllBytes(JAR.toPath()), nexus.body);
            assertTrue(entries(nexus.body).contains(SERVICE + ".class"));
        }
    }
}
