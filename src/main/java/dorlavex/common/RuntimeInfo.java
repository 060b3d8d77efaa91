/*
 * Plain holder of file, class, method and line-number fields, with no behaviour of its own.
 */
package dorlavex.common;

public class RuntimeInfo
{
	public String FileName, ClassName, MethodName, FullClassName;
	public int LineNumber;
}
