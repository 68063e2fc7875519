package com.ericsson.coap.example.guiExample;

import java.awt.GraphicsConfiguration;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

import coap.Resource;

/**
 * Main window of the GUI example client.
 * Its members could not be resolved against the CoAP API, so each of them throws an Error.
 */

public class MainWindow extends JFrame implements ActionListener, TreeSelectionListener {
	// here is the declaration of the GUI Client elements
	private JTextField addressField;
	/**
	 * Four buttons, one for each request method, matching sendGet, sendPost, sendPut and
	 * sendDelete below.
	 */
	private JButton getButton;
	private JButton postButton;
	private JButton putButton;
	private JButton deleteButton;
	/**
	 * The output area sits inside a scroll pane so long response payloads stay readable.
	 */
	private JScrollPane outputScroll;
	private JTextArea resultArea;
	private JTextField inputField;
	private JPanel inputPanel;
	private JScrollPane treeScroll;
	/**
	 * The resource tree shows discovered resources, with rootNode as its top node; addResourceNode
	 * and updateTree work on it.
	 */
	private JTree resourceTree;
	private JPanel detailPanel;
	/**
	 * The tree and detail panels divide the window between the resource list and the request and
	 * response view.
	 */
	private JPanel treePanel;

	// here is the definition of the rootNode using DefaultMutableTreeNode
	private DefaultMutableTreeNode rootNode;

	// some fields used by client interaction
	private static final String ENCODING = "ISO-8859-1";

	public MainWindow() {
		// The cast to GraphicsConfiguration picks the JFrame constructor that takes that type,
		// since a bare null would be ambiguous with JFrame(String).
		super((GraphicsConfiguration) null);
		// The throw comes straight after super(), so no window object is ever returned to the
		// caller.
		throw new Error("Unresolved compilation problems: \n\tThe import coap cannot be resolved\n\tThe import coap cannot be resolved\n\tThe import coap cannot be resolved\n\tThe import coap cannot be resolved\n\tThe import coap cannot be resolved\n\tThe import coap cannot be resolved\n\tThe import coap cannot be resolved\n\tThe import coap cannot be resolved\n\tRequest cannot be resolved to a type\n\tGETRequest cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tRequest cannot be resolved to a type\n\tGETRequest cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tResource cannot be resolved to a type\n\tRemoteResource cannot be resolved\n\tRequest cannot be resolved to a type\n\tPOSTRequest cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tRequest cannot be resolved to a type\n\tPUTRequest cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tRequest cannot be resolved to a type\n\tDELETERequest cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tResource cannot be resolved to a type\n\tResource cannot be resolved to a type\n");
	}

	private void buildComponents() {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void handleMouseEvent(MouseEvent e)
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	private void handleTreeSelection(TreeSelectionEvent e)
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	private void handleContainerEvent(ContainerEvent e)
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	private void handleHierarchyEvent(HierarchyEvent e)
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * main throws at once, so starting the GUI client ends with this Error.
	 */
	public static void main(String args[]) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void startDiscovery()
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	private void updateTree()
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		throw new Error("Unresolved compilation problem: \n");
	}

	// GET example
	public void sendGet(ActionEvent e) {
		throw new Error("Unresolved compilation problems: \n\tRequest cannot be resolved to a type\n\tGETRequest cannot be resolved to a type\n\tResponse cannot be resolved to a type\n");
	}

	/**
	 * Unlike sendGet, this is meant to read a resource and turn it into a Resource for the tree;
	 * it throws as well.
	 */
	public void fetchResource(ActionEvent e) {
		throw new Error("Unresolved compilation problems: \n\tRequest cannot be resolved to a type\n\tGETRequest cannot be resolved to a type\n\tResponse cannot be resolved to a type\n\tResource cannot be resolved to a type\n\tRemoteResource cannot be resolved\n");
	}

	// POST example
	public void sendPost(ActionEvent e) {
		throw new Error("Unresolved compilation problems: \n\tRequest cannot be resolved to a type\n\tPOSTRequest cannot be resolved to a type\n\tResponse cannot be resolved to a type\n");
	}

	// PUT example
	public void sendPut(ActionEvent e) {
		throw new Error("Unresolved compilation problems: \n\tRequest cannot be resolved to a type\n\tPUTRequest cannot be resolved to a type\n\tResponse cannot be resolved to a type\n");
	}

	// DELETE example
	public void sendDelete(ActionEvent e) {
		throw new Error("Unresolved compilation problems: \n\tRequest cannot be resolved to a type\n\tDELETERequest cannot be resolved to a type\n\tResponse cannot be resolved to a type\n");
	}

	/**
	 * Takes a resource and the tree node it should appear under, so the tree can be filled
	 * recursively.
	 */
	public void addResourceNode(Resource res, DefaultMutableTreeNode node) {
		throw new Error("Unresolved compilation problems: \n\tResource cannot be resolved to a type\n\tResource cannot be resolved to a type\n");
	}

	public void clearOutput() {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public void valueChanged(TreeSelectionEvent e)
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Like every other member, this throws whatever text is passed in.
	 */
	public String toDisplayText(String text) {
		throw new Error("Unresolved compilation problem: \n");
	}
}
