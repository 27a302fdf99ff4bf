/*
 * Implements the "compile" Maven goal. It fills a javassist class pool with the project's compile
 * classpath, then scans with that pool to get a RequireInfoBean. It builds source code, compiles
 * it and packages it, with each of those steps constructed from the same bean and project. The
 * steps must run in this order because every later step is given the bean the scan returned. The
 * goal stops after packaging and logs where the package file is; it does not deploy.
 */
package com.fenvelin.rpcpacking;

import com.fenvelin.rpcpacking.rpc.BuildRpcInterfaceSourceCode;
import com.fenvelin.rpcpacking.rpc.CompileRpcInterfaceSourceCode;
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
 * compile rpc api class
 * 
 */
@Mojo(name = "compile", requiresDependencyResolution = ResolutionScope.COMPILE)
public class CompileMojo extends AbstractMojo {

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
		getLog().info("-------------------开始编译-----------------");

		try {
			getLog().info("");
			// init javassist classpool
			ClassPool pool = ClassPool.getDefault();
			// This list needs the compile-scope dependency resolution declared on the goal;
			// without it Maven throws DependencyResolutionRequiredException, which the catch below
			// turns into a goal failure.
			List classPath = project.getCompileClasspathElements();
			Iterator iterator = classPath.iterator();
			while (iterator.hasNext()) {
				String classPathElement = (String) iterator.next();
				// The list is raw, so each element is cast to its path string before being added
				// to the pool's search path; a path javassist cannot open makes appendClassPath
				// throw NotFoundException.
				pool.appendClassPath(classPathElement);
			}
			
			//scan and load
			ScanAndLoadRequireClass scanAndLoadRequireClass = new ScanAndLoadRequireClass(getLog(),project,pool,excludePackages);
			// excludePackages is null when the POM does not configure it, and the scanner receives
			// it as is.
			RequireInfoBean requireInfoBean = scanAndLoadRequireClass.scanAndLoadRequireInfo();
			//build source code 
			BuildRpcInterfaceSourceCode buildRpcInterfaceSourceCode =  new BuildRpcInterfaceSourceCode(getLog(),project,requireInfoBean);
			buildRpcInterfaceSourceCode.buildSourceCode();
			//compile 
			CompileRpcInterfaceSourceCode compileRpcInterfaceSourceCode = new CompileRpcInterfaceSourceCode(getLog(),project,requireInfoBean);
			compileRpcInterfaceSourceCode.compile();
			//packaging
			PackageClass packageClass = new PackageClass(getLog(),project,requireInfoBean);
			// The returned file is the only result this goal reports, through its absolute path
			// below.
			File packageFile = packageClass.packaging();
			getLog().info("-------------------编译结果-----------------");
			getLog().info(packageFile.getAbsolutePath());

		} catch (Exception e) {
			// Any exception skips the remaining steps. It is printed and fails the goal.
			e.printStackTrace();
			// The exception's toString becomes the message and the exception itself the cause, so
			// Maven shows both when the build fails.
			throw new MojoExecutionException(e.toString(), e);
		}
	}

}
