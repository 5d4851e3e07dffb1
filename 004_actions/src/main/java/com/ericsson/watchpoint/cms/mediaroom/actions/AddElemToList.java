/*
 * Appends the process variable named by elem to the list variable named by list, creating an empty
 * list when that variable is unset. The field values are variable names, not the values
 * themselves, so the setters must run before execute. The updated list is written back under the
 * same name.
 */
package com.ericsson.watchpoint.cms.mediaroom.actions;

import com.mediakind.neptune.common.log.TitleWoContextLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * @Title: AddElemToList.java
 * @Package com.ericsson.watchpoint.cms.mediaroom.actions
 * @Description: Appends the value of the elem variable to the list variable,
 *               creating the list when it does not exist yet
 */

public class AddElemToList implements ActionHandler {
	private static final long serialVersionUID = -2765345333857440510L;

	private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(AddElemToList.class));

	private String elem;

	private String list;

	public void execute(ExecutionContext context) throws Exception {
		// A missing element aborts the action with an exception rather than adding null to the
		// list.
		if(context.getVariable(elem)==null){
			String errStr = "Encount NULL POINT in the elem parameter!";
			LOGGER.error(errStr);
			throw new Exception(errStr);
		}
		// The element must be a String; any other type fails the cast here.
		String tempElem = (String) context.getVariable(elem);
		List tempList;
		if(context.getVariable(list)==null){
			tempList = new ArrayList(); 
		}else{
			tempList = (List)context.getVariable(list);
		}
		tempList.add(tempElem);
		LOGGER.info("tempElem: " + tempElem.toString()+", tempList: "+tempList.toString() );
		// Storing the list is what makes a newly created list visible to later nodes; an existing
		// list is stored again under the same name.
		context.setVariable(list, tempList);
	}

	public String getElem() {
		return elem;
	}

	public void setElem(String elem) {
		this.elem = elem;
	}

	public String getList() {
		return list;
	}

	public void setList(String list) {
		this.list = list;
	}

	/**
	 * Only sets and prints the configured variable name; execute is never called.
	 */
	public static void main(String[] args) throws Exception{
		AddElemToList testList = new AddElemToList();
		testList.setElem("string");
		System.out.println(testList.getElem());
	}
}
