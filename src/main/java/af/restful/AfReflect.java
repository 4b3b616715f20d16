/*
 * Turns a URL query string into key/value pairs and applies them to a JavaBean. parseQuery splits
 * the string and URL-decodes each pair. setParameters finds a setter for each key,
 * createParameterObject converts the string to that setter's parameter type, and reflection then
 * calls the setter. The methods share no state.
 */
package af.restful;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Set;

/** 将查询字符串对象设置到bean中
 *
 */
public class AfReflect {


	/**
	 * @param beansClass
	 *            javabeans 类
	 * @param beans
	 *            javabeans 实例
	 * @param params
	 *            用于设置的参数列表
	 * @throws Exception
	 *             发生异常时
	 * 
	 */
	public static void setParameters(Class beansClass, Object beans,
			HashMap<String, String> params) throws Exception {

		Method targetMethod, allMethod[];
		targetMethod = null;
		allMethod = beansClass.getMethods();

		Set<String> it = params.keySet();
		for (String key: it) {

			String value=params.get(key);
			
			if (value==null)
			{
				//处理未命中
				continue;
			}
			
			// The setter name is "set" plus the key with its first letter upper-cased, e.g. key
			// "userName" gives "setUserName"; an empty key makes charAt(0) throw.
			char firstChar;
			firstChar = key.charAt(0);
			firstChar = Character.toUpperCase(firstChar);

			String methodName;
			StringBuffer strbuf = new StringBuffer("set" + key);
			strbuf.setCharAt(3, firstChar);
			methodName = strbuf.toString();

			targetMethod = null;
			// Only the name is compared, so with overloaded setters the first one returned by
			// getMethods wins; keys with no setter are ignored.
			for (Method element : allMethod) {
				if (element.getName().equals(methodName)) {
					targetMethod = element;
					break;
				}
			}

			if (targetMethod != null) {
				Class pt[];
				pt = targetMethod.getParameterTypes();
				// A value that does not parse for the setter's first parameter type, such as "abc"
				// for an int, throws NumberFormatException out of this method.
				Object paramValue = createParameterObject(pt[0], value);
				Object[] args = { paramValue };
				targetMethod.invoke(beans, args);
			}

		}

	}

	/**
	 * Returns the parsed boxed value for primitive and wrapper type names, which reflection
	 * unboxes for primitive setters; any other type receives the raw string.
	 */
	public static Object createParameterObject(Class theType, String value) {
		String typeName;
		typeName = theType.getName();

		if (typeName.equals("int") || typeName.equals("java.lang.Integer")) {
			return Integer.valueOf(value);
		}

		if (typeName.equals("byte") || typeName.equals("java.lang.Byte")) {
			return Byte.valueOf(value);
		}

		if (typeName.equals("short") || typeName.equals("java.lang.Short")) {
			return Short.valueOf(value);
		}

		if (typeName.equals("long") || typeName.equals("java.lang.Long")) {
			return Long.valueOf(value);
		}

		if (typeName.equals("float") || typeName.equals("java.lang.Float")) {
			return Float.valueOf(value);
		}

		if (typeName.equals("double") || typeName.equals("java.lang.Double")) {
			return Double.valueOf(value);
		}

		if (typeName.equals("boolean") || typeName.equals("java.lang.Boolean")) {
			return Boolean.valueOf(value);
		}

		if (typeName.equals("char") || typeName.equals("java.lang.Character")) {
			return value.charAt(0);
		}

		if (typeName.equals("java.lang.String")) {
			return value;
		}

		return value;
	}

	/**
	 * 解析查询字符串
	 * 
	 * @param cmdline
	 *            需要解析的字符串
	 * @param split
	 *            分隔字符串
	 * 
	 * @throws Exception
	 *             解析错误时抛出异常
	 */
	static public HashMap parseQuery(String cmdline, String split)
			throws Exception {
		HashMap<String, String> params = new HashMap();

		String[] cmdParams = cmdline.split(split);
		for (int i = 0; i < cmdParams.length; i++) {
			String p = cmdParams[i];
			p = p.trim();
			if (p.length() == 0) {
				continue;
			}

			// The -1 limit keeps an empty value, so "a=" gives ("a", ""), while "a" or "a=b=c"
			// does not split into two parts and is rejected.
			String[] kv = p.split("=", -1);
			if (kv.length != 2) {
				throw new Exception("参数错误, " + p);
			}

			String k, v;
			// Both sides are UTF-8 decoded, so "Tom%20Li" or "Tom+Li" becomes "Tom Li"; a repeated
			// key overwrites the earlier one.
			k = URLDecoder.decode(kv[0], "UTF-8");
			v = URLDecoder.decode(kv[1], "UTF-8");

			params.put(k, v);
		}

		return params;
	}

}
