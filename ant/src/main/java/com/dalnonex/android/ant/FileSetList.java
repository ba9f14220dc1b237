package com.dalnonex.android.ant;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.types.FileSet;

/**
 * forward declaration of FileSetList class that is needed for nested addtionalJars element
 */
public class FileSetList
{
	// NOTE: Please keep this class.
	// As postCompile uses it to accept <additionalJars>.
	private List<FileSet> m_fileSets = new ArrayList<FileSet>();
	
	/**
	 * Ant calls this once per nested fileset; sets are kept in declaration order.
	 */
	public void addFileSet(FileSet fileSet)
	{
		m_fileSets.add(fileSet);
	}

	protected List<FileSet> getFileSets()
	{
		return m_fileSets;
	}
	
}
