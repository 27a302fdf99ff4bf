/*
 * Scans the compiled classes in a Maven project's build output directory with Javassist and
 * collects two results into a RequireInfoBean. Class names gathered by FileVisitor are loaded from
 * the shared ClassPool and checked twice. Subclasses of BaseController outside the excluded
 * packages become packing entries that point at their .class and .java files. Classes annotated
 * RestController become construction entries named after the controller plus "Service", with each
 * mapped method described as text for a generated client: URL, HTTP method, parameter types and
 * annotations, return type and imports. The base type table filled by the constructor is read by
 * both parameter and return handling.
 */
package com.fenvelin.rpcpacking.rpc;

import com.izhaow.distributed.bus.MQNotify;
import com.izhaow.distributed.rpc.IgnoreRpcPacking;
import com.fenvelin.rpcpacking.util.FileVisitor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.LocalVariableAttribute;

import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

public class ScanAndLoadRequireClass {
	
	private static final String CLASS_SUFFIX = ".class";
	
	private static final String JAVA_SUFFIX = ".java";
	
	private static final String REQUESTPARAM_CLASS_NAME = "org.springframework.web.bind.annotation.RequestParam";
	
	private static final String REQUESTBODY_CLASS_NAME = "org.springframework.web.bind.annotation.RequestBody";
	
	/**
	 * Maps a JVM type name to the type text written into generated code; a type found here is
	 * never added to the imports. Only String is listed from java.lang, so boxed types such as
	 * Integer count as custom types and are imported by full name.
	 */
	private Map baseParameterType = new HashMap();
	
	private ClassPool pool;
	
	private MavenProject project;
	
	private Log log;
	
	/**
	 * Substrings matched anywhere in a class name; null means nothing is excluded. They only
	 * affect the packing scan, not the RestController scan.
	 */
	private List excludePackages;

	public ScanAndLoadRequireClass(Log log, MavenProject project, ClassPool pool, List excludePackages) {
		this.log = log;
		this.pool = pool;
		this.project = project;
		this.excludePackages = excludePackages;
		// Must run here, before any scan, because every parameter and return lookup reads
		// baseParameterType.
		initParameterType();
	}
	
	private void initParameterType() {
		baseParameterType.put("java.lang.String", "String");
		baseParameterType.put("int", "int");
		baseParameterType.put("long", "long");
		baseParameterType.put("double", "double");
		baseParameterType.put("byte", "byte");
		baseParameterType.put("char", "char");
		baseParameterType.put("short", "short");
		baseParameterType.put("float", "float");
		baseParameterType.put("boolean", "boolean");
	}

	/**
	 * Both scans work on the same list of class names taken from the build output directory, so
	 * the build must have compiled the classes first. A name the pool cannot resolve makes
	 * pool.get throw and stops the whole scan.
	 */
	public RequireInfoBean scanAndLoadRequireInfo() throws Exception {
		log.info("-----------------------START SCAN CLASS----------------------------");
		RequireInfoBean bean = new RequireInfoBean();
		// 扫描指定目录
		Path basePath = Paths.get(project.getBuild().getOutputDirectory());
		FileVisitor fileVisitor = new FileVisitor(basePath);
		Files.walkFileTree(basePath, fileVisitor);
		// 分析
		List classNames = fileVisitor.getClassNames();

		Set packingClassList = scanRequirePackingClass(classNames);
		bean.setRequirePackingClassList(packingClassList);

		List constructionClassList = scanRequireConstructionClass(classNames);
		bean.setRequireConstructionClassList(constructionClassList);

		log.info("");
		log.info("scan SUCCESS need packing class as follows");
		// Only the packing list is logged; the controller client list is returned without a
		// summary.
		for(Iterator iterator = bean.getRequirePackingClassList().iterator(); iterator.hasNext();) {
			RequirePackingClass requirePackingClass = (RequirePackingClass) iterator.next();
			log.info("need packing class [ " + requirePackingClass.getClassName() + "]");
		}
		log.info("total size:" + bean.getRequirePackingClassList().size());
		log.info("");

		return bean;
	}

	/**
	 * The result is a HashSet, so the logged order need not follow the scan order.
	 */
	private Set scanRequirePackingClass(List classNames) throws Exception {
		Set set = new HashSet();
		for(Iterator iterator = classNames.iterator(); iterator.hasNext();) {
			String className = (String) iterator.next();
			CtClass clazz = pool.get(className);
			boolean flag = isClazzNeedPackage(clazz);
			log.info((flag ? "添加" : "忽略") + className);
			if (flag) {
				set.add(buildRequirePackingClass(className));
			}
		}
		return set;
	}

	private boolean isClazzNeedPackage(CtClass clazz) throws Exception {
		if (excludePackages != null) {
			for(Iterator iterator = excludePackages.iterator(); iterator.hasNext();) {
				String excludePackage = (String) iterator.next();
				// A contains test, not a prefix test: the exclude "com.a" also drops "com.ab.Foo"
				// and any name with "com.a" inside it.
				if (clazz.getName().contains(excludePackage)) {
					return false;
				}
			}
		}
		// Looked up in the class's own pool on each call; if BaseController is not on that pool's
		// classpath, get throws and the scan fails.
		CtClass superclass = clazz.getClassPool().get("com.fenvelin.code.spring.plus.base.web.BaseController");
		if (clazz.subclassOf(superclass)) {
			return true;
		}
		return false;
	}

	/**
	 * For "com.a.UserController" this gives <output>/com/a/UserController.class and
	 * <source>/com/a/UserController.java. Neither file is checked for existence here.
	 */
	private RequirePackingClass buildRequirePackingClass(String className) {
		RequirePackingClass requirePackingClass = new RequirePackingClass();
		requirePackingClass.setClassName(className);
		requirePackingClass.setClassFile(getFile(className, project.getBuild().getOutputDirectory(), CLASS_SUFFIX));
		requirePackingClass.setSourceCode(getFile(className, project.getBuild().getSourceDirectory(), JAVA_SUFFIX));
		return requirePackingClass;
	}
	
	/**
	 * For "com.a.UserController" the entry is named "com.a.UserControllerService" with simple name
	 * "UserControllerService" in package "com.a".
	 */
	private List scanRequireConstructionClass(List classNames) throws Exception{
		List list = new ArrayList();
		for(Iterator iterator = classNames.iterator(); iterator.hasNext();){
			String className = (String) iterator.next();
			CtClass clazz = pool.get(className);
			if (clazz.getAnnotation(RestController.class) != null) {
				log.info("scan RestController class[" + className + "]");
				// 控制器类需要生成相应的客户端类
				RequireConstructionClass requireConstructionClass = new RequireConstructionClass();
				requireConstructionClass.setClassName(clazz.getName() + "Service");
				requireConstructionClass.setClassSimpleName(clazz.getSimpleName() + "Service");
				requireConstructionClass.setPackageName(clazz.getPackageName());
				requireConstructionClass.setBaseUrl(findBaseUrl((RequestMapping) clazz.getAnnotation(RequestMapping.class)));
				// 分析类方法参数_返回值
				CtMethod[] methods = clazz.getDeclaredMethods();
				analysisMethods(requireConstructionClass, methods);
				list.add(requireConstructionClass);
			}
		}
		return list;
	}
	
	private void analysisMethods(RequireConstructionClass requireConstructionClass, CtMethod[] methods) throws Exception {
		for(CtMethod method : methods){
			RequestMapping mapping = (RequestMapping) method.getAnnotation(RequestMapping.class);
			IgnoreRpcPacking ignore = (IgnoreRpcPacking) method.getAnnotation(IgnoreRpcPacking.class);
			MQNotify mqNotify = (MQNotify) method.getAnnotation(MQNotify.class);
			// Methods carrying MQNotify are skipped as well, even when they have RequestMapping.
			if (mapping == null || ignore != null || mqNotify != null) {// 这里如果方法上没有注解 RequestMapping 或者标记IgnoreRpcPacking注解 不处理
				continue;
			}
			RequirePackingClassMethod requirePackingClassMethod = new RequirePackingClassMethod();
			requirePackingClassMethod.setName(method.getName());
			// 请求参数
			analysisRequestMapping(requirePackingClassMethod, mapping);
			// 方法参数
			analysisMethodParameter(requirePackingClassMethod, method);
			// 方法返回
			analysisMethodReturn(requirePackingClassMethod, method);
			requireConstructionClass.addRequirePackingClassMethod(requirePackingClassMethod);
		}
	}
	
	private void analysisRequestMapping(RequirePackingClassMethod requirePackingClassMethod, RequestMapping mapping) {
		// Only the first mapped path is used, read as the class-level one is. A mapping with no
		// path maps the method to the class path.
		requirePackingClassMethod.setRequestUrl(findBaseUrl(mapping));
		// Only the first HTTP method is kept, as text such as "RequestMethod.GET". With no method
		// given, nothing is added, not even the import.
		RequestMethod[] requestMethods = mapping.method();
		if(requestMethods != null && requestMethods.length > 0){
			requirePackingClassMethod.addRequestMethod("RequestMethod." + requestMethods[0].name());
			requirePackingClassMethod.addImportClassName(RequestMethod.class.getName());
		}
	}
	
	private void analysisMethodParameter(RequirePackingClassMethod requirePackingClassMethod, CtMethod method) throws Exception{
		CtClass[] parameterClasses = method.getParameterTypes();
		// The early return keeps a no-argument method from reaching the annotation check below.
		if(parameterClasses.length == 0){
			return;
		}
		Object[][] parameterAnnotations = method.getParameterAnnotations();
		// Any method whose annotation array count differs from its parameter count aborts the
		// whole scan with a RuntimeException.
		if(parameterAnnotations.length != parameterClasses.length){
			throw new RuntimeException(method.getName() + " 参数缺少注解 ！");
		}
		for (int i = 0; i < parameterAnnotations.length; i++) {
			// Only the first annotation of each parameter is read, so RequestParam or RequestBody
			// has to come first. A parameter with no annotations, such as an injected Locale, is
			// left out of the client.
			Object obj = parameterAnnotations[i].length > 0 ? parameterAnnotations[i][0] : null;
			// 分析RequestParam
			if(obj instanceof RequestParam){
				RequestParam requestParam = (RequestParam) obj;
				CtClass parameterClass = parameterClasses[i];
				// The client parameter takes the request name, not necessarily the Java parameter
				// name.
				analysisRequestParam(requirePackingClassMethod, requestParam, parameterClass, findParameterName(requestParam, method, parameterClasses, i));
			}
			// 分析RequestBody
			if(obj instanceof RequestBody){
				RequestBody requestBody = (RequestBody) obj;
				CtClass parameterClass = parameterClasses[i];
				// The generic signature covers the whole method, not just this parameter, so
				// analysisGenericParameter reads whichever '<' comes first in it.
				analysisRequestBody(requirePackingClassMethod, requestBody, parameterClass, method.getGenericSignature());
			}
		}
	}
	
	/**
	 * For a method returning List<com.x.Foo>, java.util.List and com.x.Foo are imported and the
	 * return text is "List<Foo>". For List<String>, only java.util.List is imported, since
	 * java.lang.String is a base type key, and the text is "List<String>".
	 */
	private void analysisMethodReturn(RequirePackingClassMethod requirePackingClassMethod, CtMethod method) throws Exception {
		CtClass returnClass =  method.getReturnType();
		
		// Types in baseParameterType and void need no import. Anything else, including List
		// itself, is added to the import list.
		if(!baseParameterType.containsKey(returnClass.getName()) && returnClass != CtClass.voidType){
			requirePackingClassMethod.addImportClassName(returnClass.getName());
		}
		if("List".equals(returnClass.getSimpleName())){ // 泛型方法返回值暂只考虑List  不考虑List<List<String>>
			String genericClassName = analysisGenericReturn(method.getGenericSignature());
			if(!baseParameterType.containsKey(genericClassName)){ // 泛型参数类型为自定义类型
				requirePackingClassMethod.addImportClassName(genericClassName);
			}
			requirePackingClassMethod.setReturnNameType("List<" + genericClassName.substring(genericClassName.lastIndexOf(".") + 1, genericClassName.length()) + ">");
		}else{
			// Primitives and void give their own names, such as "int" or "void"; other types give
			// the simple name, with the import added above.
			requirePackingClassMethod.setReturnNameType(returnClass.getSimpleName());
		}
	}
	
	// 从方法泛型签名中取第一个 '<' 之后的类型名, 转成 '.' 分隔的类名
	private String analysisGenericParameter(String generic){
		// Skips the two characters "<L" after the first '<' and stops at the first ';' after it.
		// For "(Ljava/lang/String;Ljava/util/List<Lcom/x/Foo;>;)V" this gives "com/x/Foo", which
		// becomes "com.x.Foo".
		return generic.substring(generic.indexOf("<") + 2, generic.indexOf(";", generic.indexOf("<"))).replaceAll("/", ".");
	}
	
	// 从方法泛型签名的返回值部分取泛型类型名, 转成 '.' 分隔的类名
	private String analysisGenericReturn(String generic){
		// For "(Ljava/lang/String;)Ljava/util/List<Lcom/x/Foo;>;" the +2 skips ")L" and the -1
		// drops ";" before the last '>', giving "java/util/List<Lcom/x/Foo". The next step then
		// skips "<L" to get "com/x/Foo", which becomes "com.x.Foo".
		String temp = generic.substring(generic.indexOf(")") + 2, generic.lastIndexOf(">") - 1);
		return temp.substring(temp.indexOf("<") + 2, temp.length()).replaceAll("/", ".");
	}
	
	// 生成 @RequestParam(value="xxx",required=true) 形式的注解文本
	private String buildRequestParam(RequestParam requestParam, String name){
		StringBuilder sb = new StringBuilder();
		sb.append("@RequestParam(");
		sb.append("value=\"" + name + "\"");
		// Only required is copied; other RequestParam attributes such as defaultValue do not
		// appear in the generated annotation.
		sb.append(",required=" + requestParam.required());
		sb.append(")");
		return sb.toString();
	}
	
	// 生成 @RequestBody(required=true) 形式的注解文本
	private String buildRequestBody(RequestBody requestBody){
		StringBuilder sb = new StringBuilder();
		sb.append("@RequestBody(");
		sb.append("required=" + requestBody.required());
		sb.append(")");
		return sb.toString();
	}
	
	private void analysisRequestParam(RequirePackingClassMethod requirePackingClassMethod, RequestParam requestParam,
			CtClass parameterClass, String name) {
		// The RequestParam import is added for every request parameter, whatever its type.
		requirePackingClassMethod.addImportClassName(REQUESTPARAM_CLASS_NAME);
		if(baseParameterType.containsKey(parameterClass.getName())){ // 基础类型
			requirePackingClassMethod.addParameterName(name);
			// A base type such as long is written as "long" and needs no import. Any other type,
			// such as Integer, is written by simple name and imported by full name.
			requirePackingClassMethod.addParameterType((String) baseParameterType.get(parameterClass.getName()));
			requirePackingClassMethod.addParameterAnnotation(buildRequestParam(requestParam, name));
		}else{
			requirePackingClassMethod.addParameterName(name);
			requirePackingClassMethod.addParameterType(parameterClass.getSimpleName());
			requirePackingClassMethod.addParameterAnnotation(buildRequestParam(requestParam, name));
			requirePackingClassMethod.addImportClassName(parameterClass.getName());
		}
	}
	
	// 请求参数名: value, 否则 name, 都没有时同 Spring 一样取控制器方法的参数名 (编译时保留的局部变量表)
	private String findParameterName(RequestParam requestParam, CtMethod method, CtClass[] parameterClasses, int index) {
		// value wins over name; both empty falls through to the bytecode parameter name.
		String name = requestParam.value().length() > 0 ? requestParam.value() : requestParam.name();
		if (name.length() > 0) {
			return name;
		}
		// Slot 0 holds "this"; long and double parameters take two slots.
		int slot = 1;
		// Example: for (long a, String b) and index 1, the slot is 1 + 2 = 3, which is where b is
		// stored.
		for (int i = 0; i < index; i++) {
			slot += parameterClasses[i] == CtClass.longType || parameterClasses[i] == CtClass.doubleType ? 2 : 1;
		}
		// The local variable table is present only when the controller was compiled with local
		// variable debug information; it is read by slot, not by parameter position.
		LocalVariableAttribute table = (LocalVariableAttribute) method.getMethodInfo().getCodeAttribute().getAttribute(LocalVariableAttribute.tag);
		return table.variableNameByIndex(slot);
	}
	
	private void analysisRequestBody(RequirePackingClassMethod requirePackingClassMethod, RequestBody requestBody,
			CtClass parameterClass, String genericSignature) {
		// Every body parameter is named "bean" in the client. For List<com.x.Foo> the imports are
		// RequestBody, com.x.Foo and java.util.List, and the type text is "List<Foo>".
		requirePackingClassMethod.addImportClassName(REQUESTBODY_CLASS_NAME);
		if("List".equals(parameterClass.getSimpleName())){
			String genericClassName = analysisGenericParameter(genericSignature);
			if(!baseParameterType.containsKey(genericClassName)){ // 泛型参数类型为自定义类型
				requirePackingClassMethod.addImportClassName(genericClassName);
			}
			requirePackingClassMethod.addParameterType("List<" + genericClassName.substring(genericClassName.lastIndexOf(".") + 1, genericClassName.length()) + ">");
		}else{
			requirePackingClassMethod.addParameterType(parameterClass.getSimpleName());
		}
		requirePackingClassMethod.addImportClassName(parameterClass.getName());
		requirePackingClassMethod.addParameterAnnotation(buildRequestBody(requestBody));
		requirePackingClassMethod.addParameterName("bean");
	}

	/**
	 * The first path of a mapping, given as value or as its alias path. A controller without a
	 * class-level RequestMapping, or a mapping with no path, gets an empty URL.
	 */
	private String findBaseUrl(RequestMapping mapping) {
		// value is preferred over path when both are given; only index 0 is returned.
		String[] paths = mapping == null ? new String[0] : mapping.value().length > 0 ? mapping.value() : mapping.path();
		return paths.length > 0 ? paths[0] : "";
	}
	
	/**
	 * Joins the dotted name with the platform separator and adds the suffix. For example,
	 * "com.a.Foo" with ".class" under "/out" on Unix gives "/out/com/a/Foo.class".
	 */
	private File getFile(String className, String basePath, String suffix) {
		String[] layer = className.split("\\.");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < layer.length; i++) {
			if (i == layer.length - 1) {
				sb.append(layer[i] + suffix);
			} else {
				sb.append(layer[i] + File.separator);
			}
		}
		basePath = basePath + File.separator + sb.toString();
		return new File(basePath);
	}
}
