/*
 * Tests NexusDeploy against TestNexus: the Basic header it sends, and the RuntimeException it
 * throws for a non-2xx answer or for a project with no repository. Each test uploads a three-byte
 * file named order-serviceRpc.jar from a temporary folder.
 */
package com.fenvelin.rpcpacking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fenvelin.rpcpacking.rpc.NexusDeploy;

import java.io.File;
import java.nio.file.Files;

import org.apache.maven.artifact.repository.Authentication;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NexusDeployTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private NexusDeploy nexusDeploy(MavenProject project) throws Exception {
        // The name matters, because deploy takes the artifact id from it.
        File jar = folder.newFile("order-serviceRpc.jar");
        Files.write(jar.toPath(), new byte[] {1, 2, 3});
        return new NexusDeploy(new SystemStreamLog(), jar, project);
    }

    @Test
    public void sendsTheRepositoryAuthenticationAsBasicAuth() throws Exception {
        try (TestNexus nexus = new TestNexus(201)) {
            MavenProject project = GoalsTest.project(nexus.url());
            // The repository object from project(url) is the same one deploy reads, so credentials
            // set on it reach the request.
            project.getDistributionManagementArtifactRepository().setAuthentication(new Authentication("deployer", "secret"));
            nexusDeploy(project).deploy();

            // The value deploy builds from the deployer and secret credentials set above.
            assertEquals("Basic ZGVwbG95ZXI6c2VjcmV0", nexus.authorization);
        }
    }

    @Test
    public void failsWhenNexusAnswersOtherThan2xx() throws Exception {
        try (TestNexus nexus = new TestNexus(401)) {
            NexusDeploy nexusDeploy = nexusDeploy(GoalsTest.project(nexus.url()));

            // The 401 from the server must show up in the exception message.
            assertTrue(assertThrows(RuntimeException.class, nexusDeploy::deploy).getMessage().contains("401"));
        }
    }

    @Test
    public void failsWithoutDistributionManagement() throws Exception {
        NexusDeploy nexusDeploy = nexusDeploy(GoalsTest.project(null));

        assertTrue(assertThrows(RuntimeException.class, nexusDeploy::deploy).getMessage().contains("distributionManagement"));
    }
}
