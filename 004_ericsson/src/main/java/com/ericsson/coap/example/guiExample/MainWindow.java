/*
 * Swing client that sends GET, POST, PUT or DELETE to the URI in the address field and lists the
 * server's resources in a tree. Every send goes through execute, which starts the request on the
 * calling thread, waits for the response on a new thread and hands the results back to the event
 * thread through SwingUtilities.invokeLater. Discovery is a GET of the discovery path on the
 * scheme and authority of the current address. It runs when the window becomes visible, on a
 * double click of the root and after a CREATED or DELETED response, and rebuilds the tree from the
 * link-format payload. Selecting a tree node writes that resource's URI into the address field, so
 * the buttons then act on it.
 */
package com.ericsson.coap.example.guiExample;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import com.ericsson.coap.ContentType;
import com.ericsson.coap.ResponseCode;
import com.ericsson.coap.core.DeleteRequest;
import com.ericsson.coap.core.GetRequest;
import com.ericsson.coap.core.LinkFormat;
import com.ericsson.coap.core.PostRequest;
import com.ericsson.coap.core.PutRequest;
import com.ericsson.coap.core.Request;
import com.ericsson.coap.core.Resource;
import com.ericsson.coap.core.Response;
import com.ericsson.p2psip.log.Log;
import com.ericsson.p2psip.log.Logger;

/**
 * Main window of the GUI example client: sends GET, POST, PUT and DELETE to the address in the
 * address field and shows the resources the server lists at /.well-known/core in a tree.
 */

public class MainWindow extends JFrame implements ActionListener, TreeSelectionListener {
	// here is the declaration of the GUI Client elements
	private JTextField addressField;
	private JButton getButton;
	private JButton postButton;
	private JButton putButton;
	private JButton deleteButton;
	private JScrollPane outputScroll;
	private JTextArea resultArea;
	private JTextField inputField;
	private JPanel inputPanel;
	private JScrollPane treeScroll;
	private JTree resourceTree;
	private JPanel detailPanel;
	private JPanel treePanel;

	// here is the definition of the rootNode using DefaultMutableTreeNode
	private DefaultMutableTreeNode rootNode;

	// some fields used by client interaction
	private static final String ENCODING = "ISO-8859-1";
	/**
	 * Initial text of the address field and the value main uses when no argument is given.
	 */
	private static final String DEFAULT_ADDRESS = "coap://127.0.0.1:5683/helloWorld";
	/**
	 * execute treats any address ending in this path as a discovery, so a GET typed by hand to it
	 * fills the tree instead of printing the payload.
	 */
	private static final String DISCOVERY_PATH = "/.well-known/core";

	public MainWindow() {
		// The cast selects JFrame's GraphicsConfiguration constructor, because a bare null would
		// be ambiguous with JFrame(String); null means the default screen configuration.
		super((GraphicsConfiguration) null);
		setTitle("CoAP Client");
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		buildComponents();
		setSize(900, 520);
	}

	private void buildComponents() {
		addressField = new JTextField(DEFAULT_ADDRESS, 40);
		// Pressing Enter fires an ActionEvent whose source is this field, which actionPerformed
		// sends as a GET.
		addressField.addActionListener(this);
		getButton = new JButton("GET");
		postButton = new JButton("POST");
		putButton = new JButton("PUT");
		deleteButton = new JButton("DELETE");
		JPanel buttonPanel = new JPanel();
		for (JButton button : new JButton[] { getButton, postButton, putButton, deleteButton }) {
			button.addActionListener(this);
			buttonPanel.add(button);
		}
		JPanel requestPanel = new JPanel(new BorderLayout(5, 5));
		requestPanel.add(new JLabel(" Address:"), BorderLayout.WEST);
		requestPanel.add(addressField, BorderLayout.CENTER);
		requestPanel.add(buttonPanel, BorderLayout.EAST);

		inputField = new JTextField(40);
		inputPanel = new JPanel(new BorderLayout(5, 5));
		inputPanel.add(new JLabel(" Payload (POST, PUT):"), BorderLayout.WEST);
		inputPanel.add(inputField, BorderLayout.CENTER);

		resultArea = new JTextArea();
		resultArea.setEditable(false);
		outputScroll = new JScrollPane(resultArea);

		detailPanel = new JPanel(new BorderLayout());
		detailPanel.addContainerListener(new ContainerAdapter() {
			public void componentAdded(ContainerEvent e) {
				handleContainerEvent(e);
			}

			public void componentRemoved(ContainerEvent e) {
				handleContainerEvent(e);
			}
		});
		JPanel northPanel = new JPanel(new BorderLayout());
		northPanel.add(requestPanel, BorderLayout.NORTH);
		northPanel.add(inputPanel, BorderLayout.SOUTH);
		detailPanel.add(northPanel, BorderLayout.NORTH);
		detailPanel.add(outputScroll, BorderLayout.CENTER);

		rootNode = new DefaultMutableTreeNode("Resources");
		resourceTree = new JTree(new DefaultTreeModel(rootNode));
		resourceTree.addTreeSelectionListener(this);
		resourceTree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				handleMouseEvent(e);
			}
		});
		treeScroll = new JScrollPane(resourceTree);
		treeScroll.setPreferredSize(new Dimension(220, 400));
		treePanel = new JPanel(new BorderLayout());
		treePanel.add(new JLabel("Resources (double-click: GET)"), BorderLayout.NORTH);
		treePanel.add(treeScroll, BorderLayout.CENTER);

		getContentPane().add(treePanel, BorderLayout.WEST);
		getContentPane().add(detailPanel, BorderLayout.CENTER);
		// Discovery waits for this event because the frame has to be showing first.
		addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				handleHierarchyEvent(e);
			}
		});
	}

	/**
	 * A double click on a resource sends a GET to it; on the root it repeats the discovery.
	 */
	private void handleMouseEvent(MouseEvent e)
	{
		// The first click already selected the node, and handleTreeSelection put its URI into the
		// address field, so the GET below is sent to that node.
		if (e.getClickCount() < 2)
			return;
		TreePath path = resourceTree.getPathForLocation(e.getX(), e.getY());
		if (path == null)
			return;
		// The root's user object is a String, not a Resource, so selecting it changes nothing and
		// a double click reruns discovery instead.
		if (path.getLastPathComponent() == rootNode)
			startDiscovery();
		else
			sendGet(null);
	}

	/**
	 * A selected resource becomes the address; its title is shown.
	 */
	private void handleTreeSelection(TreeSelectionEvent e)
	{
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
		// Deselections (isAddedPath false), the root and any node not holding a Resource are
		// ignored.
		if (!e.isAddedPath() || !(node.getUserObject() instanceof Resource))
			return;
		Resource res = (Resource) node.getUserObject();
		// The resource path is appended to the scheme and authority of the current address, so the
		// selected resource is addressed on the same server.
		String base = serverBase();
		if (base == null)
			return;
		addressField.setText(base + res.getPath());
		clearOutput();
		resultArea.append(res.getPath() + (res.getTitle() != null ? ": " + toDisplayText(res.getTitle()) : "") + "\n");
	}

	private void handleContainerEvent(ContainerEvent e)
	{
		// lay the detail panel out again when its parts change
		e.getContainer().revalidate();
		e.getContainer().repaint();
	}

	/**
	 * Discovers the resources when the window is first shown.
	 */
	private void handleHierarchyEvent(HierarchyEvent e)
	{
		// SHOWING_CHANGED is also set when the frame is hidden, so isShowing() limits discovery to
		// the change to visible.
		if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing())
			startDiscovery();
	}

	/**
	 * Opens the window; an optional argument is the start address (default coap://127.0.0.1:5683/helloWorld).
	 */
	public static void main(String args[]) {
		Logger.getInstance().setLevel(Log.LEVEL_WARNING);
		// The address is written after construction because the constructor fills the field with
		// DEFAULT_ADDRESS; the window is built and shown on the event thread.
		final String address = args.length > 0 ? args[0] : DEFAULT_ADDRESS;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				MainWindow window = new MainWindow();
				window.addressField.setText(address);
				window.setVisible(true);
			}
		});
	}

	private void startDiscovery()
	{
		// Old nodes are cleared before the request; the root shows the server base, or "Resources"
		// when the address is not a URI.
		rootNode.removeAllChildren();
		String base = serverBase();
		rootNode.setUserObject(base != null ? base : "Resources");
		updateTree();
		// fetchResource sends nothing when the address is not a URI; the message serverBase wrote
		// then stays in the result area.
		fetchResource(null);
	}

	private void updateTree()
	{
		((DefaultTreeModel) resourceTree.getModel()).reload();
		// getRowCount() is read again on every pass, so rows revealed by expanding earlier rows
		// are expanded too and the whole tree opens.
		for (int i = 0; i < resourceTree.getRowCount(); i++)
			resourceTree.expandRow(i);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Any other source, including the address field, is treated as GET.
		if (e.getSource() == postButton)
			sendPost(e);
		else if (e.getSource() == putButton)
			sendPut(e);
		else if (e.getSource() == deleteButton)
			sendDelete(e);
		else
			sendGet(e);
	}

	// GET example
	public void sendGet(ActionEvent e) {
		execute(new GetRequest(), addressField.getText().trim());
	}

	/**
	 * Reads the server's /.well-known/core and turns the link format into the resource tree.
	 */
	public void fetchResource(ActionEvent e) {
		// Only the scheme and authority are used, so discovery ignores the path in the address.
		String base = serverBase();
		if (base != null)
			execute(new GetRequest(), base + DISCOVERY_PATH);
	}

	// POST example
	public void sendPost(ActionEvent e) {
		Request request = new PostRequest();
		request.setPayload(inputField.getText());
		execute(request, addressField.getText().trim());
	}

	// PUT example
	public void sendPut(ActionEvent e) {
		Request request = new PutRequest();
		request.setPayload(inputField.getText());
		execute(request, addressField.getText().trim());
	}

	// DELETE example
	public void sendDelete(ActionEvent e) {
		execute(new DeleteRequest(), addressField.getText().trim());
	}

	public void addResourceNode(Resource res, DefaultMutableTreeNode node) {
		// Walks the parsed hierarchy depth first; the given Resource itself gets no node, only its
		// sub-resources are placed under the node.
		for (Resource sub : res.getSubResources()) {
			DefaultMutableTreeNode child = new DefaultMutableTreeNode(sub);
			node.add(child);
			addResourceNode(sub, child);
		}
	}

	public void clearOutput() {
		resultArea.setText("");
	}

	@Override
	public void valueChanged(TreeSelectionEvent e)
	{
		handleTreeSelection(e);
	}

	/**
	 * The text as the result area shows it: characters outside ISO-8859-1 become '?'.
	 */
	public String toDisplayText(String text) {
		// Encoding to ISO-8859-1 and decoding again replaces unmappable characters, e.g. "äöü"
		// passes through unchanged while "€" comes back as "?".
		Charset charset = Charset.forName(ENCODING);
		return new String(text.getBytes(charset), charset);
	}

	/**
	 * The scheme and authority of the address, e.g. "coap://127.0.0.1:5683", or null (with a
	 * message) if the address is not a URI.
	 */
	private String serverBase() {
		try {
			URI uri = new URI(addressField.getText().trim());
			return uri.getScheme() + "://" + uri.getRawAuthority();
		} catch (URISyntaxException ex) {
			clearOutput();
			resultArea.append("Invalid address: " + ex.getMessage() + "\n");
			return null;
		}
	}

	/**
	 * Sends the request in the background and shows its responses. A discovery only fills the
	 * tree (and shows errors); a resource created or deleted starts a new discovery.
	 */
	private void execute(final Request request, final String address) {
		final boolean discovery = address.endsWith(DISCOVERY_PATH);
		// A discovery leaves the result area as it is, so the response that triggered a refresh
		// stays visible.
		if (!discovery)
			clearOutput();
		try {
			request.setURI(new URI(address));
		} catch (URISyntaxException ex) {
			resultArea.append("Invalid address: " + ex.getMessage() + "\n");
			return;
		}
		// receiveResponse on the worker thread reads the queued responses, so queueing is switched
		// on before execute().
		request.enableResponseQueue(true);
		try {
			request.execute();
		} catch (IOException ex) {
			resultArea.append("Failed to execute request: " + ex.getMessage() + "\n");
			return;
		}
		if (!discovery)
			resultArea.append(request.getCodeString() + " " + address + "\n");
		// The blocking receive runs off the event thread so the window stays responsive; every UI
		// change from here goes through show or invokeLater.
		new Thread("CoAP request") {
			public void run() {
				try {
					Response response = request.receiveResponse();
					// An empty ACK, as sent for a separate response, means a second wait for the
					// actual response.
					if (response != null && response.isEmptyAck()) {
						show("Request acknowledged, waiting for separate response...\n");
						response = request.receiveResponse();
					}
					// A null response is reported as a timeout or an unreachable server; for a
					// discovery the address is added to say which one failed.
					if (response == null) {
						show((discovery ? "Discovery at " + address + ": " : "") + "No response (timed out or server unreachable)\n");
						return;
					}
					final Response result = response;
					if (discovery) {
						// The payload is parsed on the worker thread; only the tree change runs on
						// the event thread, and without link format the tree stays empty.
						final Resource links = result.hasFormat(ContentType.LINK_FORMAT) ? LinkFormat.parse(result.getPayloadString()) : null;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								if (links == null) {
									resultArea.append("Discovery at " + address + ": " + result.getCodeString() + ", no link format\n");
									return;
								}
								addResourceNode(links, rootNode);
								updateTree();
							}
						});
						return;
					}
					show(result.getCodeString() + "   (round trip " + result.getRoundTripTime() + " ms)\n"
							+ toDisplayText(result.getPayloadString()) + "\n");
					// CREATED or DELETED changes the server's resource list, so the tree is
					// rebuilt; startDiscovery touches Swing components, hence invokeLater.
					if (result.getCode() == ResponseCode.CREATED || result.getCode() == ResponseCode.DELETED) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								startDiscovery();
							}
						});
					}
				} catch (InterruptedException ex) {
					show("Interrupted while waiting for the response\n");
				}
			}
		}.start();
	}

	/**
	 * Appends on the event thread, so the worker thread can call it.
	 */
	private void show(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				resultArea.append(text);
			}
		});
	}
}
