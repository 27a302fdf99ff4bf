/*
 * Turns each RequireConstructionClass in the bean into a Java source file. buildSourceCode loops
 * over the list; for each entry a target file is derived from the class name and recorded on the
 * entry for the later compile and packaging steps. The file is then filled with the package line,
 * the imports, a @FeignClient interface header and one @RequestMapping method declaration per
 * collected method. Annotation values and parameter lists are built as plain strings from the
 * entry's fields, so whatever text they hold is written verbatim.
 */
package com.fenvelin.rpcpacking.rpc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Iterator;
import java.util.List;

import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;

public class BuildRpcInterfaceSourceCode {
    
    private MavenProject project;
    
    private RequireInfoBean bean;
    
    private Log log;
    
    public BuildRpcInterfaceSourceCode(Log log,MavenProject project,RequireInfoBean bean) {
        this.project = project;
        this.bean = bean;
        this.log = log;
    }
    
    /**
     * 生成源文件
     * @throws Exception
     */
    public void buildSourceCode() throws Exception {
        log.info("-----------------------START BUILD SOURCE CODE ----------------------------");
        // A null list is allowed here and yields no files and a reported size of 0.
        List requireConstructionClassList = bean.getRequireConstructionClassList();
        if (requireConstructionClassList != null) {
            Iterator iterator = requireConstructionClassList.iterator();
            while (iterator.hasNext()) {
                RequireConstructionClass requireConstructionClass = (RequireConstructionClass) iterator.next();
                this.buildSingleSourceCode(requireConstructionClass);
            }
        }
        
        log.info("source code build SUCCESS total size " + (requireConstructionClassList == null ? 0 : requireConstructionClassList.size()));
        log.info("");
        
    }
    
    /**
     * 生成单个源文件
     * @param requireConstructionClass
     */
    private void buildSingleSourceCode(RequireConstructionClass requireConstructionClass) throws Exception{
        File file = this.getFileNameAndMakeDirs(requireConstructionClass);
        log.info("building source code [" + file.getPath()+"]");
        // Recording the file before writing lets CompileRpcInterfaceSourceCode find the source to
        // compile, and that step reads it without a null check.
        requireConstructionClass.setSourceCodeFile(file);
        BufferedWriter bw = new BufferedWriter(new FileWriter(file));
        bw.write("package " + requireConstructionClass.getPackageName() + ";" + "\n\n");
        
        // Must run before the imports are written, so that the types used in method signatures are
        // declared in the file.
        requireConstructionClass.mergeImportClass();
        Iterator iterator = requireConstructionClass.getImportClass().iterator();
        while (iterator.hasNext()) {
            String importClassName = (String) iterator.next();
            bw.write("import " + importClassName + ";" + "\n");
        }
        bw.write("\n\n");
        // The client name is the artifact id upper-cased; for example, order-service becomes
        // ORDER-SERVICE.
        bw.write("@FeignClient(value=\""+project.getArtifactId().toUpperCase()+"\")\n");
        bw.write("public interface " + requireConstructionClass.getClassSimpleName() + " {" + "\n\n");
        
        Iterator methodIterator = requireConstructionClass.getRequirePackingClassMethods().iterator();
        while (methodIterator.hasNext()) {
            RequirePackingClassMethod mc = (RequirePackingClassMethod) methodIterator.next();
            bw.write("\n");
            // The path is the base URL and the method URL joined with no separator added, so any
            // slash between them must already be in one of the two strings.
            bw.write("\t@RequestMapping(value=\""+requireConstructionClass.getBaseUrl() + mc.getRequestUrl() + "\""+buildRequestMappingMethod(mc)+" )" + "\n");
            bw.write("\tpublic " + mc.getReturnNameType() + " " + mc.getName() + "("+buildParameterDescription(mc)+");" + "\n");
            bw.write("\n");
            bw.write("\n");
        }
        bw.write("}");
        bw.close();
    }
    
    /**
     * 批量add requestMethod
     * @param mc
     * @return
     */
    private String buildRequestMappingMethod(RequirePackingClassMethod mc) {
        StringBuilder sb = new StringBuilder();
        // With no request methods the method attribute is left out entirely, and the mapping has
        // only its value.
        if(mc.getRequestMethodList().size() == 0) {
            return "";
        }else {
            // Elements are comma-joined inside braces: a list of GET and POST gives ,
            // method={GET,POST}.
            sb.append(", method={");
            for(int i=0;i<mc.getRequestMethodList().size();i++) {
                if(i == mc.getRequestMethodList().size()-1) {
                    sb.append(mc.getRequestMethodList().get(i));
                }else {
                    sb.append(mc.getRequestMethodList().get(i)+",");
                }
            }
            sb.append("}");
        }
        return sb.toString();
    }
    
    /**
     * 拼接方法的参数声明
     * @param mc
     * @return
     */
    private String buildParameterDescription(RequirePackingClassMethod mc) {
        StringBuilder sb = new StringBuilder();
        // The annotation, type and name lists are read by the same index, so the annotation and
        // type lists must hold at least as many entries as the name list. Two parameters with
        // annotations A1 and A2, types T1 and T2 and names n1 and n2 give A1 T1 n1,A2 T2 n2. No
        // parameters give an empty string and so an empty parameter list.
        if(mc.getParameterNameList().size() != 0 ) {
            for(int i=0;i<mc.getParameterNameList().size();i++) {
                if(i == mc.getParameterNameList().size() - 1) {
                    sb.append(mc.getParameterAnnotationList().get(i) + " " +mc.getParameterTypeList().get(i)+" "+mc.getParameterNameList().get(i));
                }else {
                    sb.append(mc.getParameterAnnotationList().get(i) + " " +mc.getParameterTypeList().get(i)+" "+mc.getParameterNameList().get(i) +",");
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * 生成文件并建立包目录
     * @param requireConstructionClass
     * @return
     */
    private File getFileNameAndMakeDirs(RequireConstructionClass requireConstructionClass) {
        StringBuilder folder = new StringBuilder();
        // Files go under target/tmp of the JVM working directory, which is not necessarily the
        // project's base directory; the compile step builds the same root.
        folder.append(System.getProperty("user.dir") + File.separator + "target" + File.separator + "tmp" );
        String[] strs = requireConstructionClass.getClassName().split("\\.");
        // All segments but the last become package directories: com.a.UserApi yields
        // target/tmp/com/a and then the file UserApi.java. A name with no dot puts the file
        // directly in target/tmp.
        for(int i=0;i<strs.length - 1;i++) {
            folder.append(File.separator + strs[i]);
        }
        File file = new File(folder.toString());
        file.mkdirs();
        folder.append(File.separator + strs[strs.length - 1] + ".java");
        return new File(folder.toString());
    }
    
}
