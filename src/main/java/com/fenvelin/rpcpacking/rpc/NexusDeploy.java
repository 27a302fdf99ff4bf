/*
 * Uploads one packed rpc jar with a single HTTP PUT to the project's distributionManagement
 * repository. deploy builds a Maven-layout URL from the project coordinates and the jar's file
 * name. It adds Basic authentication when the repository carries credentials and streams the file
 * as the request body. A missing repository, or any status outside 200 to 299, becomes a
 * RuntimeException.
 */
package com.fenvelin.rpcpacking.rpc;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.repository.Authentication;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;

/**
 * 将打包好的 rpc jar 上传到项目 distributionManagement 配置的 Nexus 仓库
 */
public class NexusDeploy {
    
    private Log log;
    
    /**
     * Expected to end in .jar, because deploy cuts the last four characters off its name to get
     * the artifact id.
     */
    private File packageFile;
    
    private MavenProject project;
    
    public NexusDeploy(Log log, File packageFile, MavenProject project) {
        this.log = log;
        this.packageFile = packageFile;
        this.project = project;
    }
    
    /**
     * 以 HTTP PUT 上传jar
     * @throws Exception
     */
    public void deploy() throws Exception {
        log.info("-----------------------START DEPLOY TO NEXUS----------------------------");
        // Maven picks snapshotRepository for a -SNAPSHOT version, repository otherwise.
        ArtifactRepository repository = project.getDistributionManagementArtifactRepository();
        if (repository == null) {
            throw new RuntimeException("no distributionManagement repository in the project, can not deploy " + packageFile.getName());
        }
        // Maven layout: the jar name without ".jar" is the artifact id; "order-serviceRpc.jar" of
        // com.a 1.0.0 goes to <url>/com/a/order-serviceRpc/1.0.0/order-serviceRpc-1.0.0.jar.
        String artifactId = packageFile.getName().substring(0, packageFile.getName().length() - 4);
        String url = repository.getUrl() + "/" + project.getGroupId().replace('.', '/') + "/" + artifactId + "/"
                + project.getVersion() + "/" + artifactId + "-" + project.getVersion() + ".jar";
        log.info("deploy jar [" + packageFile.getPath() + "] to [" + url + "]");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("PUT");
        // Must be set before getOutputStream, which throws while doOutput keeps its default of
        // false.
        connection.setDoOutput(true);
        // The authentication comes from the settings.xml server with the repository's id.
        Authentication authentication = repository.getAuthentication();
        if (authentication != null) {
            String token = authentication.getUsername() + ":" + authentication.getPassword();
            // "user:password" is encoded in UTF-8 Base64 behind "Basic ". NexusDeployTest checks
            // the header for the deployer/secret pair.
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(token.getBytes("UTF-8")));
        }
        OutputStream os = connection.getOutputStream();
        Files.copy(packageFile.toPath(), os);
        os.close();
        // This call waits for the server's answer. A 4xx or 5xx status comes back here as a
        // number, not as an exception, so the check below has to catch it.
        int code = connection.getResponseCode();
        connection.disconnect();
        // 201 Created, which TestNexus sends, passes; a 401 fails with the code in the message.
        if (code < 200 || code > 299) {
            throw new RuntimeException("deploy Fail !!!!!!!!!!!!!!!!：" + url + " answered HTTP " + code);
        }
        log.info("deploy SUCCESS [" + url + "]");
        log.info("");
    }
}
