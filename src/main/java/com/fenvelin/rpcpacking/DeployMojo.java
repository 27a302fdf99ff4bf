/*
 * Implements the "deploy" Maven goal. It runs the same chain as the compile goal: it loads the
 * compile classpath into a javassist pool, scans into a RequireInfoBean, then builds, compiles and
 * packages. After that it hands the packaged file to NexusDeploy together with the project. Each
 * step is created only after the previous one returns, because later steps are built from the
 * scan's bean or the packaging result. No path is logged here; deployment is the final action.
 */
package com.fenvelin.rpcpacking;

import com.fenvelin.rpcpacking.rpc.BuildRpcInterfaceSourceCode;
import com.fenvelin.rpcpacking.rpc.CompileRpcInterfaceSourceCode;
import com.fenvelin.rpcpacking.rpc.NexusDeploy;
import com.fenvelin.rpcpacking.rpc.PackageClass;
import com.fenvelin.rpcpacking.rpc.RequireInfoBean;
import com.fenvelin.rpcpacking.rpc.ScanAndLoadRequireClass;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import javassist.ClassPool;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;

/**
 * deploy rpc api package to remote mvn repo
 * 
 */
@Mojo(name = "deploy", requiresDependencyResolution = ResolutionScope.COMPILE)
public class DeployMojo extends AbstractMojo {

	/**
	 * The Maven project.
	 * 
	 */
	@Parameter( defaultValue = "${project}", readonly = true, required = true )
	private MavenProject project;
	/**
	 * scan exclude packages
	 * 
	 */
	@Parameter
	private List excludePackages;
	
	
	/**
	 * Execute the mojo.
	 * 
	 */
	public void execute() throws MojoExecutionException, MojoFailureException {
		getLog().info("-------------------开始发布-----------------");

		try {
			getLog().info("");
			// init javassist classpool
			ClassPool pool = ClassPool.getDefault();
			// Compile-scope resolution declared on the goal makes this list available; otherwise
			// Maven throws DependencyResolutionRequiredException, which is caught below.
			List classPath = project.getCompileClasspathElements();
			Iterator iterator = classPath.iterator();
			while (iterator.hasNext()) {
				String classPathElement = (String) iterator.next();
				// The raw list's elements are path strings, each appended so the scanner can look
				// classes up by name; an unreadable path makes appendClassPath throw
				// NotFoundException and ends the goal.
				pool.appendClassPath(classPathElement);
			}
			
			//scan and load
			ScanAndLoadRequireClass scanAndLoadRequireClass = new ScanAndLoadRequireClass(getLog(),project,pool,excludePackages);
			// When excludePackages is not set in the POM it is null, and the scanner is given that
			// null.
			RequireInfoBean requireInfoBean = scanAndLoadRequireClass.scanAndLoadRequireInfo();
			//build source code 
			BuildRpcInterfaceSourceCode buildRpcInterfaceSourceCode =  new BuildRpcInterfaceSourceCode(getLog(),project,requireInfoBean);
			buildRpcInterfaceSourceCode.buildSourceCode();
			//compile 
			CompileRpcInterfaceSourceCode compileRpcInterfaceSourceCode = new CompileRpcInterfaceSourceCode(getLog(),project,requireInfoBean);
			compileRpcInterfaceSourceCode.compile();
			//packaging
			PackageClass packageClass = new PackageClass(getLog(),project,requireInfoBean);
			// The file returned here is the one NexusDeploy receives; if packaging throws, nothing
			// is deployed.
			File packageFile = packageClass.packaging();
			//deploy to nexus
			NexusDeploy nexusDeploy = new NexusDeploy(getLog(),packageFile,project);
			// Deployment runs last, so a failure here happens after the package file has already
			// been written.
			nexusDeploy.deploy();
		} catch (Exception e) {
			// Any exception skips the remaining steps. It is printed and fails the goal.
			e.printStackTrace();
			// Maven fails the build with the exception's toString as message and keeps the
			// original exception as the cause.
			throw new MojoExecutionException(e.toString(), e);
		}
	}

}
