/*
 * Runs as the Maven goal "build". It puts the project's compile classpath on the shared default
 * Javassist class pool and hands that pool to ScanAndLoadRequireClass, which returns a
 * RequireInfoBean. The bean then goes to BuildRpcInterfaceSourceCode, which writes one Feign
 * client interface source per collected class. The scan must come first because the writer only
 * reads the bean it produces, and any exception from either step fails the build.
 */
package com.fenvelin.rpcpacking;

import com.fenvelin.rpcpacking.rpc.BuildRpcInterfaceSourceCode;
import com.fenvelin.rpcpacking.rpc.RequireInfoBean;
import com.fenvelin.rpcpacking.rpc.ScanAndLoadRequireClass;

import java.util.Iterator;
import java.util.List;

import javassist.ClassPool;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;

/**
 * 扫描本项目的类并生成 FeignClient 接口源代码
 */
@Mojo(name = "build", requiresDependencyResolution = ResolutionScope.COMPILE)
public class BuildMojo extends AbstractMojo {

    @Parameter( defaultValue = "${project}", readonly = true, required = true )
    MavenProject project;
    
    @Parameter( defaultValue = "${session}", readonly = true, required = true )
    MavenSession session;
    
    /**
     * Handed unchanged to the scanner; Maven leaves it null when the POM does not configure it.
     */
    @Parameter
    List excludePackages;
    
    public void execute() throws MojoExecutionException, MojoFailureException {
        getLog().info("-------------------开始生成代码-----------------");
        
        try {
            // Every compile classpath entry is appended so the scanner can load project and
            // library classes from the pool. The COMPILE resolution scope makes these entries
            // include the dependencies.
            ClassPool pool = ClassPool.getDefault();
            List classPath = project.getCompileClasspathElements();
            Iterator iterator = classPath.iterator();
                
            while (iterator.hasNext()){
                String file = (String) iterator.next();
                pool.appendClassPath(file);
            }
            
            ScanAndLoadRequireClass scanAndLoadRequireClass = new ScanAndLoadRequireClass(getLog(),project,pool,excludePackages);
            RequireInfoBean requireInfoBean = scanAndLoadRequireClass.scanAndLoadRequireInfo();
            
            BuildRpcInterfaceSourceCode buildRpcInterfaceSourceCode = new BuildRpcInterfaceSourceCode(getLog(),project,requireInfoBean);
            buildRpcInterfaceSourceCode.buildSourceCode();
            
            getLog().info("-------------------代码生成完成-----------------");
            
        }catch (Exception e){
            getLog().error("-------------------代码生成异常-----------------");
            e.printStackTrace();
            // Wrapping the error in MojoExecutionException makes Maven report the goal as failed
            // instead of carrying on.
            throw new MojoExecutionException(e.toString(), e);
        }
    }
    
}
