/*
 * Represents a slash-separated path as an array of string segments, plus a map of properties that
 * travels with the path through copies, appends and derived paths. The String constructor parses
 * text into segments, and toPathString joins them back with the instance's separator. Equality and
 * hashing use that rendered string, so properties never affect equality. append, removeTail() and
 * removeRoot() change this instance and return it. pathBefore, pathAfter, getParent and the
 * removeRoot/removeTail overloads that take a path build new instances that inherit this path's
 * properties. Prefix and suffix checks compare segments; containment and removal work on the
 * rendered strings.
 */
package at.faw.alfresco.ezuno.common.support;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ObjectPath
{

	public static final String SEG_CURRENT = ".";
	public static final String SEG_PARENT = "..";
	
	public static final String PROP_READONLY = "readonly";
	public static final String PROP_DATA = "data";

	public static final String DEFAULT_SEPARATOR = "/";
	
	public static ObjectPath copy(ObjectPath other)
	{
		if (other == null) return null;
		
		return new ObjectPath(other);
	}
	
	/**
	 * Returns "/" for null, because a fresh empty path renders as just the separator.
	 */
	public static String trimToRoot(ObjectPath other)
	{
		if (other == null) other = new ObjectPath();
		
		return other.toPathString();
	}
	
	public static String trimToNull(ObjectPath other)
	{
		if (other == null) return null;
		
		return other.toPathString();
	}
	
	public static String trimToEmpty(ObjectPath other)
	{
		return (other == null) ? "" : other.toPathString();
	}	
		 
	/**
	 * Blank or null text gives null here. trimToRoot(String) passes even null to the constructor
	 * and so gives the root path.
	 */
	public static ObjectPath trimToNull(String strPath)
	{
		if (StringUtils.isBlank(strPath)) return null;
		
		return new ObjectPath(strPath);
	}
	
	public static ObjectPath trimToRoot(String strPath)
	{
		return new ObjectPath(strPath);
	}	
	
	/**
	 * Renders with the path's own separator and then parses with the default file system, so [a,
	 * b] becomes the absolute NIO path "/a/b".
	 */
	public static Path toNIOPath(ObjectPath other)
	{
		if (other == null) return null;
		
		return Paths.get(other.toPathString());
	}
	
	/**
	 * Goes through the String constructor, so backslashes in a Windows-style Path string also
	 * become segment breaks.
	 */
	public static ObjectPath fromNIOPath(Path other)
	{
		if (other == null) return null;
		
		return new ObjectPath(other.toString());
	}
	
	/**
	 * Used only when rendering; the String constructor always splits on DEFAULT_SEPARATOR,
	 * whatever this holds.
	 */
	private String separator = DEFAULT_SEPARATOR;
	/**
	 * Copies, appends and derived paths copy these entries into their own map, but the value
	 * objects themselves are shared.
	 */
	private Map<String, Object> properties = new HashMap<>();
	/**
	 * Never null after construction. Instances may share one array, since the copy constructor
	 * takes the other's array as is. Every method here replaces the array instead of writing into
	 * it, and callers must treat the array from getSegments the same way.
	 */
	private String[] segments;
	
	public ObjectPath()
	{
		this("");
	}
	
	public ObjectPath(ObjectPath other)
	{
		if (other == null)
		{
			this.segments = new String[] {};
		}
		else
		{
			this.segments = other.getSegments();
			this.separator = other.getSeparator();
			getProperties().putAll(other.getProperties());
		}
	}
	
	public ObjectPath(String path)
	{
		// Null becomes empty, surrounding whitespace goes, backslashes become slashes and one
		// leading slash is dropped, so " \a\b" and "/a/b" both give [a, b].
		path = (path == null) ? "" : path;
		
		path = path.trim();
		path = StringUtils.replace(path, "\\", DEFAULT_SEPARATOR);
		
		if (path.startsWith(DEFAULT_SEPARATOR)) path = path.substring(1);
		
		if (path.isEmpty()) 
		{
			segments = new String[] {};
		}
		else
		{
			// String.split drops trailing empty strings, so "a/b/" gives [a, b]. "//a" keeps one
			// leading empty segment, because only one slash was stripped.
			segments = path.split(DEFAULT_SEPARATOR);
		}
	}
	
	public int getSegmentCount()
	{
		return getSegments().length;
	}
	
	public String[] getSegments()
	{
		return segments;
	}
	
	/**
	 * Throws IndexOutOfBoundsException unless 0 <= index < segment count.
	 */
	public String getSegment(int segmentIndex) throws IndexOutOfBoundsException
	{
		String[] segments = getSegments();
		
		checkBounds(segments, segmentIndex);
		
		return segments[segmentIndex];
	}
	
	private void setSegments(String[] segments)
	{
		this.segments = segments;
	}
	
	public String getFirstSegment()
	{
		String[] segments = getSegments();
		
		// The root path has no segments, so the first and last segment are null.
		return (segments.length == 0) ? null: segments[0];
	}
		
	public String getLastSegment()
	{
		String[] segments = getSegments();
		
		return (segments.length == 0) ? null: segments[segments.length -1];
	}
	
	public String getSeparator()
	{
		return separator;
	}

	public void setSeparator(String separator)
	{
		this.separator = separator;
	}
	
	/**
	 * [a, b] renders as "/a/b". No leading separator is added before a dot segment or a segment
	 * with a colon, so [.., x] gives "../x" and [c:, x] gives "c:/x". The root renders as "/".
	 */
	public String toPathString()
	{
		StringBuilder sb = new StringBuilder();
		
		if (!hasProtocol() && !isDotSegment(getFirstSegment()))
		{
			sb.append(getSeparator());
		}
		
		sb.append(StringUtils.join(getSegments(), getSeparator()));

		return sb.toString();
	}
	
	public boolean isCurrent()
	{
		return StringUtils.equals(getFirstSegment(), SEG_CURRENT);
	}
	
	public boolean isRelative()
	{
		return isDotSegment(getFirstSegment());
	}
	
	/**
	 * Null or blank segments are never dot segments; only exactly "." or ".." count.
	 */
	public boolean isDotSegment(String seg)
	{
		if (StringUtils.isBlank(seg)) return false;
		
		if (StringUtils.equals(seg, SEG_CURRENT)) return true;
		if (StringUtils.equals(seg, SEG_PARENT)) return true;
		
		return false;
	}
	
	/**
	 * A colon anywhere in the first segment counts, as in "c:" or "http:". The root has no first
	 * segment and so has no protocol.
	 */
	public boolean hasProtocol()
	{
		String seg = getFirstSegment();
		
		if (StringUtils.contains(seg, ":")) return true;
		
		return false;
	}
	
	/**
	 * The argument is parsed as a whole path, so "x/y" adds two segments and "" adds none.
	 */
	public ObjectPath append(String segment)
	{
		ObjectPath path = new ObjectPath(segment);
		append(path);
		return this;
	}
	
	public ObjectPath append(ObjectPath path)
	{
		// ArrayUtils.addAll returns a new array, so a shared array is left untouched. putAll lets
		// the appended path's properties overwrite keys of the same name here.
		segments = ArrayUtils.addAll(getSegments(), path.getSegments());
		getProperties().putAll(path.getProperties());
		
		return this;
	}
	
	public boolean hasSegment(String segment)
	{
		String[] segments = getSegments();
		
		for (int i=0; i<segments.length; i++)
		{
			if (segments[i].equals(segment)) return true;
		}
		
		return false;
	}
	
	public boolean hasSegment(String segment, int segmentIndex)
	{
		String[] segments = getSegments();
		
		if (segmentIndex < 0) return false;
		if (segmentIndex >= segments.length) return false;
		
		if (segments[segmentIndex].equals(segment)) return true;
		
		return false;
	}
	
	public int getSegmentIndex(String segment)
	{
		String[] segments = getSegments();
		
		for (int i=0; i<segments.length; i++)
		{
			if (segments[i].equals(segment)) return i;
		}
		
		return -1;
	}
	
	/**
	 * Compares rendered strings after giving a copy of other this path's separator, so both
	 * strings use the same separator. The root is never part of anything, and a path with more
	 * segments than other never is.
	 */
	public boolean isPartOf(ObjectPath other)
	{
		if (other == null) return false;
		
		String[] inner = getSegments();
		String[] outer = other.getSegments(); 
		
		if (inner.length == 0) return false;
		if (inner.length > outer.length) return false;
		
		other = copy(other);
		other.setSeparator(this.getSeparator());
		
		String innerPath = this.toPathString();
		String outerPath = other.toPathString();
		
		return StringUtils.contains(outerPath, innerPath);
	}
	
	/**
	 * Prefix test by segments. The root is the root of any non-null path; [a] is the root of [a,
	 * b], but [a, b] is not the root of [a].
	 */
	public boolean isRootOf(ObjectPath other)
	{
		if (other == null) return false;
		
		String[] segments = getSegments();
		
		if (segments.length == 0) return true;
		
		String[] otherSegments = other.getSegments();
		
		if (segments.length > otherSegments.length) return false;
		
		for (int i=0; i<segments.length; i++)
		{
			if (!segments[i].equals(otherSegments[i])) return false;
		}
		
		return true;
	}
	
	/**
	 * Suffix test that aligns the ends. For [b, c] against [a, b, c], diff is 1, so c is compared
	 * with c and b with b. An empty path is never a tail.
	 */
	public boolean isTailOf(ObjectPath other)
	{
		if (other == null) return false;
		
		String[] segments = getSegments();
		String[] otherSegments = other.getSegments();
		
		if (segments.length == 0) return false;
		if (segments.length > otherSegments.length) return false;
		
		int diff = otherSegments.length - segments.length;
		
		for (int i=segments.length -1; i>=0; i--)
		{
			if (!segments[i].equals(otherSegments[i+diff])) return false;
		}
		
		return true;
	}
	
	public boolean isRoot()
	{
		return (getSegmentCount() == 0);
	}
	
	/**
	 * Returns null for the root. For [a] it returns the root, and for [a, b, c] a new path [a, b]
	 * with this path's properties.
	 */
	public ObjectPath getParent()
	{
		String[] segments = getSegments();
		
		if (segments.length == 0) return null;
		
		return pathBefore(segments.length -1);
	}
		
	/**
	 * Works on strings: removes other's rendered form from the start of this one and reparses the
	 * rest. For example, "/a/b/c" minus "/a" leaves "/b/c", which is [b, c]. If the text does not
	 * start with it, the text is reparsed unchanged. The result is a new path with the default
	 * separator and this path's properties; a null argument returns this instance itself.
	 */
	public ObjectPath removeRoot(ObjectPath other)
	{
		if (other == null) return this;
		
		other = copy(other);
		
		String otherPath = other.toPathString();
		String path = toPathString();
		
		path = StringUtils.removeStart(path, otherPath);
		
		ObjectPath newPath = new ObjectPath(path);
		newPath.getProperties().putAll(this.getProperties());
		
		return newPath;
	}
	
	/**
	 * Mirror of removeRoot(ObjectPath) using removeEnd: "/a/b/c" minus "/b/c" leaves "/a", which
	 * is [a].
	 */
	public ObjectPath removeTail(ObjectPath other)
	{
		if (other == null) return this;
		
		other = copy(other);
		
		String otherPath = other.toPathString();
		String path = toPathString();
		
		path = StringUtils.removeEnd(path, otherPath);
		
		ObjectPath newPath = new ObjectPath(path);
		newPath.getProperties().putAll(this.getProperties());
		
		return newPath;
	}
	
	/**
	 * Changes this instance in place; on the root nothing changes.
	 */
	public ObjectPath removeTail()
	{
		if (isRoot()) return this;
		
		setSegments(ArrayUtils.remove(getSegments(), getSegmentCount() -1));
		
		return this;
	}
	
	public ObjectPath removeRoot()
	{
		if (isRoot()) return this;
		
		setSegments(ArrayUtils.remove(getSegments(), 0));
		
		return this;
	}
	
	/**
	 * Keeps the text after the first occurrence of other's rendered form, so "/a/b/c" after "/a"
	 * gives [b, c]. substringAfter yields an empty string when other does not occur, and the
	 * result is then the root.
	 */
	public ObjectPath pathAfter(ObjectPath other)
	{
		if (other == null) return null;
		
		other = copy(other);
		
		String otherPath = other.toPathString();
		String path = toPathString();
		
		path = StringUtils.substringAfter(path, otherPath);
		
		ObjectPath newPath = new ObjectPath(path);
		newPath.getProperties().putAll(this.getProperties());
		
		return newPath;
	}
	
	/**
	 * Keeps the text before the first occurrence, so "/a/b/c" before "/b" gives [a]. When other
	 * does not occur, substringBefore returns the whole text, so the result has all of this path's
	 * segments.
	 */
	public ObjectPath pathBefore(ObjectPath other)
	{
		if (other == null) return null;
		
		other = copy(other);
		
		String otherPath = other.toPathString();
		String path = toPathString();
		
		path = StringUtils.substringBefore(path, otherPath);
		
		ObjectPath newPath = new ObjectPath(path);
		newPath.getProperties().putAll(this.getProperties());
		
		return newPath;
	}
		
	/**
	 * Uses the first occurrence of the segment. Absence raises IllegalArgumentException instead of
	 * giving the root.
	 */
	public ObjectPath pathAfter(String segment)
	{
		int segmentIndex = getSegmentIndex(segment);
		
		if (segmentIndex == -1) throw new IllegalArgumentException("Segment " + segment + " is not in path " + this);
		
		return pathAfter(segmentIndex);
	}
	
	/**
	 * Takes the segments strictly after the index: [a, b, c] after 0 is [b, c], and after 2 is the
	 * root. The index must lie in 0..count-1, so on the root this always throws.
	 */
	public ObjectPath pathAfter(int segmentIndex) throws IndexOutOfBoundsException
	{
		String[] segments = getSegments();

		checkBounds(segments, segmentIndex);
			
		ObjectPath path = new ObjectPath();
		
		String[] newSegments = ArrayUtils.subarray(segments,
				segmentIndex+1, 
				segments.length);
		
		path.setSegments(newSegments);
		path.getProperties().putAll(this.getProperties());
		
		return path;
	}
	
	public ObjectPath pathBefore(String segment) throws IllegalArgumentException
	{
		int segmentIndex = getSegmentIndex(segment);
		
		if (segmentIndex == -1) throw new IllegalArgumentException("Segment " + segment + " is not in path " + this);
		
		return pathBefore(segmentIndex);
	}	
	
	/**
	 * Takes the segments strictly before the index: [a, b, c] before 1 is [a], and before 0 is the
	 * root. It uses the same bounds check as pathAfter(int).
	 */
	public ObjectPath pathBefore(int segmentIndex)
	{
		String[] segments = getSegments();
		
		checkBounds(segments, segmentIndex);
			
		ObjectPath path = new ObjectPath();
		
		String[] newSegments = ArrayUtils.subarray(segments, 
				0, 
				segmentIndex);
		
		path.setSegments(newSegments);
		path.getProperties().putAll(this.getProperties());
		
		return path;
	}
	
	private void checkBounds(String[] segments, int segmentIndex)
	{
		if (segmentIndex < 0 || segmentIndex >= segments.length)
			throw new IndexOutOfBoundsException("Segment index out of bounds " + segmentIndex + " in range 0 -" + segments.length);
	}
	
	@Override
	public ObjectPath clone()
	{
		return copy(this);
	}

	@Override
	public String toString()
	{
		return toPathString();
	}
	
	/**
	 * Because equality uses the rendered string, the separator matters and properties do not: [a,
	 * b] rendered with "/" and with "\" are unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (obj == this) return true;
		if (obj.getClass() != getClass()) return false;
		
		ObjectPath rhs = (ObjectPath)obj;
		
		return new EqualsBuilder().append(this.toPathString(), rhs.toPathString()).isEquals();
	}
	
	@Override
	public int hashCode()
	{
		return new HashCodeBuilder().append(toPathString()).toHashCode();
	}
	
	public Path toNIOPath()
	{
		return toNIOPath(this);
	}
	
	/**
	 * Walks up through getParent and inserts each path at index 0, so the root comes first: [a, b]
	 * gives root, [a], [a, b]. The loop ends when getParent returns null after the root.
	 */
	public ObjectPath[] getPaths()
	{
		ObjectPath path = new ObjectPath(this);
		List<ObjectPath> paths = new ArrayList<>();
		
		while (path != null)
		{
			paths.add(0, path);
			path = path.getParent();
		}
		
		return paths.toArray(new ObjectPath[paths.size()]);
	}
	
	public Map<String,Object> getProperties()
	{
		return properties;
	}
	
	/**
	 * The value is turned into a string and parsed, so Boolean.TRUE and "true" in any letter case
	 * give true; an absent key or any other value gives false.
	 */
	public boolean isTrue(String property)
	{
		Object value = getProperties().get(property);
		
		return (value == null) ? 
				false: 
				Boolean.parseBoolean(
						String.valueOf(value));
	}
	
	
}
