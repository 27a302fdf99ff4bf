/*
 * Implements the "packing" Maven goal, which runs the same steps as the deploy goal and differs
 * only in its goal name and opening log line. A javassist pool is loaded with the compile
 * classpath and given to the scanner. The RequireInfoBean the scanner returns is then passed to
 * the source-building, compiling and packaging steps in that order, and the packaged file goes to
 * NexusDeploy. Despite the goal name, a run that succeeds ends with a deploy call.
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
 * packing rpc interface class
 * 
 */
@Mojo(name = "packing", requiresDependencyResolution = ResolutionScope.COMPILE)
public class PackingMojo extends AbstractMojo {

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
		getLog().info("-------------------START RPC PACKING FLOW-----------------");

		try {
			getLog().info("");
			// init javassist classpool
			ClassPool pool = ClassPool.getDefault();
			// This list is available only because the goal declares compile-scope dependency
			// resolution; otherwise DependencyResolutionRequiredException is thrown and caught
			// below.
			List classPath = project.getCompileClasspathElements();
			Iterator iterator = classPath.iterator();
			while (iterator.hasNext()) {
				String classPathElement = (String) iterator.next();
				// Each element is cast from the raw list to a path string and appended to the
				// pool; appendClassPath throws NotFoundException for a path it cannot open.
				pool.appendClassPath(classPathElement);
			}
			
			//scan and load
			ScanAndLoadRequireClass scanAndLoadRequireClass = new ScanAndLoadRequireClass(getLog(),project,pool,excludePackages);
			// excludePackages is null unless the POM sets it, and is passed on unchanged.
			RequireInfoBean requireInfoBean = scanAndLoadRequireClass.scanAndLoadRequireInfo();
			//build source code 
			BuildRpcInterfaceSourceCode buildRpcInterfaceSourceCode =  new BuildRpcInterfaceSourceCode(getLog(),project,requireInfoBean);
			buildRpcInterfaceSourceCode.buildSourceCode();
			//compile 
			CompileRpcInterfaceSourceCode compileRpcInterfaceSourceCode = new CompileRpcInterfaceSourceCode(getLog(),project,requireInfoBean);
			compileRpcInterfaceSourceCode.compile();
			//packaging
			PackageClass packageClass = new PackageClass(getLog(),project,requireInfoBean);
			// The package file produced here is handed straight to the deploy step and is not
			// logged.
			File packageFile = packageClass.packaging();
			//deploy to nexus
			NexusDeploy nexusDeploy = new NexusDeploy(getLog(),packageFile,project);
			// As the last step, a deploy failure leaves the packaged file already built.
			nexusDeploy.deploy();
		} catch (Exception e) {
			// Any exception skips the remaining steps. It is printed and fails the goal.
			e.printStackTrace();
			// Wrapping keeps the original exception as cause and uses its toString as the failure
			// message Maven shows.
			throw new MojoExecutionException(e.toString(), e);
		}
	}

}
