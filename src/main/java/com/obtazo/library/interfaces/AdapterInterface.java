/*
 * Contract for an adapter wrapper holding a positional list of items that callers read, size,
 * insert into, replace and remove from.
 */
package com.obtazo.library.interfaces;

import java.util.List;

public interface AdapterInterface<T> {

    List<T> getList();
	
	int getSize();
	
	void add(int index, T object);
	
	void addAll(List<T> object);
	
	void setList(List<T> object);
	
	void remove(int index);
}
