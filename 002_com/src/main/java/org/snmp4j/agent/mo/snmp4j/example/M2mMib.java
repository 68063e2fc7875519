/*
 * Publishes a machine-to-machine node's settings through an SNMP4J agent as five scalars and two
 * conceptual tables, one listing local resources and one listing sensor-to-actuator associations.
 * The public constructor builds both tables first, then fills the scalars and the resource rows
 * from Properties keys named after the scalar and table OIDs; registerMOs and unregisterMOs then
 * attach or detach all seven objects under one context. This object listens to both tables, so row
 * status changes and row events go to rowStatusChanged and rowChanged, which add or remove sensors
 * and actuators in the simulator and CoAP server and set or clear associations. An SNMP SET of the
 * SmartM3 status scalar to 1 enables smartM3EvbeTix and publishes each numbered resource row. The
 * simulator, CoAP server and smartM3EvbeTix arrive through setters after construction and must be
 * in place before the matching requests or row activations come in.
 */
package org.snmp4j.agent.mo.snmp4j.example;

import coap.example.CoAPClientServer;

import com.selrivex.proxy.Proxy;

import evbeTix.P2pM2mEvbeTix;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.MOAccess;
import org.snmp4j.agent.MOGroup;
import org.snmp4j.agent.MOServer;
import org.snmp4j.agent.mo.DefaultMOFactory;
import org.snmp4j.agent.mo.DefaultMOMutableRow2PC;
import org.snmp4j.agent.mo.DefaultMOMutableRow2PCFactory;
import org.snmp4j.agent.mo.DefaultMOMutableTableModel;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOColumn;
import org.snmp4j.agent.mo.MOFactory;
import org.snmp4j.agent.mo.MOMutableColumn;
import org.snmp4j.agent.mo.MOMutableTableModel;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.agent.mo.MOTable;
import org.snmp4j.agent.mo.MOTableIndex;
import org.snmp4j.agent.mo.MOTableRow;
import org.snmp4j.agent.mo.MOTableRowEvent;
import org.snmp4j.agent.mo.MOTableRowListener;
import org.snmp4j.agent.mo.MOTableSubIndex;
import org.snmp4j.agent.mo.MOValueValidationEvent;
import org.snmp4j.agent.mo.MOValueValidationListener;
import org.snmp4j.agent.mo.snmp.DisplayString;
import org.snmp4j.agent.mo.snmp.DisplayStringScalar;
import org.snmp4j.agent.mo.snmp.EnumeratedScalar;
import org.snmp4j.agent.mo.snmp.RowStatus;
import org.snmp4j.agent.mo.snmp.RowStatusEvent;
import org.snmp4j.agent.mo.snmp.RowStatusListener;
import org.snmp4j.agent.mo.snmp.smi.EnumerationConstraint;
import org.snmp4j.agent.mo.snmp.smi.ValueConstraint;
import org.snmp4j.agent.mo.snmp.smi.ValueConstraintValidator;
import org.snmp4j.agent.request.SubRequest;
import org.snmp4j.agent.test.SimulatedSensorActuator;
import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogFactory;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

/**
 * This class represents the M2M MIB.
 */
public class M2mMib implements MOGroup, RowStatusListener, MOTableRowListener {


    private static final LogAdapter LOGGER =
            LogFactory.getLogger(M2mMib.class);

    /**
     * Shared by the static sub-index and index initializers below, so it has to stay above them:
     * static fields are initialized in textual order, and moving it lower would leave it null when
     * those initializers run.
     */
    private static MOFactory moFactory = DefaultMOFactory.getInstance();

    /**
     * Defines the model
     * 
     */
    public static final OID oidM2mNodeName = new OID(new int[] { 1, 3, 6, 1, 4, 1,
            4976, 10, 1, 1, 42, 3, 1, 1, 0 });
    /**
     * Every scalar OID ends in the instance sub-identifier 0; the constructor's configuration keys
     * repeat these same dotted forms after the "snmp4j.m2mMIBConfig." prefix.
     */
    public static final OID oidM2mNodeType = new OID(new int[] { 1, 3, 6, 1, 4, 1,
            4976, 10, 1, 1, 42, 3, 1, 2, 0 });
    public static final OID oidM2mNodeAttached = new OID(new int[] { 1, 3, 6, 1, 4, 1,
            4976, 10, 1, 1, 42, 3, 1, 3, 0 });
    public static final OID oidM2mSensorThreshold = new OID(new int[] { 1, 3, 6, 1, 4, 1,
            4976, 10, 1, 1, 42, 3, 1, 4, 0 });
    public static final OID oidM2mSmartM3Status = new OID(new int[] { 1, 3, 6, 1, 4, 1,
            4976, 10, 1, 1, 42, 3, 1, 7, 0 });

    /**
     * The codes 0 to 3 are exactly the values M2mNodeType passes to EnumeratedScalar and accepts
     * in isValueOK and commit.
     */
    public static final class M2mNodeTypeEnum {           //check for name conflicts
        public static final int MCN = 0;
        public static final int PN = 1;
        public static final int LN = 2;
        public static final int WN = 3;
    }

    /**
     * The two codes 0 and 1 match the values M2mSmartM3Status allows; commit acts on the change
     * from one to the other.
     */
    public static final class M2mSmartM3StatusEnum {           //check for name conflicts later
        public static final int Disabled = 0;
        public static final int Enabled = 1;
    }

    /**
     * Matches the {0, 1} range given to m2mNodeAttached, whose initial value 0 is Attached.
     */
    public static final class M2mNodeAttachedEnum {          //check for name conflicts later
        public static final int Attached = 0;
        public static final int NotAttached = 1;
    }


    /**
     * m2mNodeAttached and m2mSensorThreshold are built in the private constructor; the other three
     * are built only after the public constructor has read the configuration, so they stay null
     * until then.
     */
    private MOScalar m2mNodeName;
    private MOScalar m2mNodeType;
    private MOScalar m2mNodeAttached;
    private MOScalar m2mSensorThreshold;
    private MOScalar m2mSmartM3Status;


    /**
     * Defines the model
     *
     */

    public static final OID oidM2mAssociationEntry = new OID(new int[] { 1, 3, 6, 1, 4,
            1, 4976, 10, 1, 1, 42, 3, 1, 5, 1 });

    // column ids
    public static final int colM2mAssociationSensorHost =2;
    /**
     * Column ids are the sub-identifiers under oidM2mAssociationEntry and run two above the array
     * positions below, for example the sensor column has id 3 and sits at index 1.
     */
    public static final int colM2mAssociationSensor =3;
    public static final int colM2mAssociationActuatorHost =4;
    public static final int colM2mAssociationActuator =5;
    public static final int colM2mAssociationRowStatus =6;

    // column indexes
    public static final int idxM2mAssociationSensorHost = 0;
    /**
     * Positions in the column array built by createM2mAssociationEntry and in each row's value
     * array; RowStatus is last at 4, matching the array length of 5.
     */
    public static final int idxM2mAssociationSensor = 1;
    public static final int idxM2mAssociationActuatorHost = 2;
    public static final int idxM2mAssociationActuator = 3;
    public static final int idxM2mAssociationRowStatus = 4;

    /**
     * The six values of the SNMP RowStatus convention, the same set the EnumerationConstraint on
     * the RowStatus column accepts.
     */
    public static final class M2mAssociationRowStatusEnum {
        public static final int active = 1;
        public static final int notInService = 2;
        public static final int notReady = 3;
        public static final int createAndGo = 4;
        public static final int createAndWait = 5;
        public static final int destroy = 6;
    }

    /**
     * A single octet-string sub-index of 1 to 127 bytes identifies each association row.
     */
    private static MOTableSubIndex[] m2mAssociationEntryIndexes = new MOTableSubIndex[] {
            moFactory.createSubIndex(null,
					SMIConstants.SYNTAX_OCTET_STRING, 1, 127)
    };
    /**
     * The true flag makes the last sub-index implied-length, so the index string appears in the
     * OID without a leading length sub-identifier.
     */
    private static MOTableIndex m2mAssociationEntryIndex =
            moFactory.createIndex(m2mAssociationEntryIndexes,
                    true);

    /**
     * Set once by createM2mAssociationEntry; the listeners compare event tables against this
     * reference to choose their branch.
     */
    private MOTable m2mAssociationEntry;
    private MOMutableTableModel m2mAssociationEntryModel;


    /**
     * Defines the model
     *
     */

    public static final OID oidM2mResourceEntry = new OID(new int[] { 1, 3, 6, 1, 4,
            1, 4976, 10, 1, 1, 42, 3, 1, 6, 1 });

    // column ids
    public static final int colM2mResourceName =2;
    /**
     * As in the association table, each column id is two above its array index, for example type
     * has id 3 and index 1.
     */
    public static final int colM2mResourceType =3;
    public static final int colM2mResourceRowStatus =4;

    // column indexes
    public static final int idxM2mResourceName = 0;
    /**
     * Positions in the three-element column array and in the value arrays the constructor builds
     * for configured rows.
     */
    public static final int idxM2mResourceType = 1;
    public static final int idxM2mResourceRowStatus = 2;

    public static final class M2mResourceRowStatusEnum {
        public static final int active = 1;
        public static final int notInService = 2;
        public static final int notReady = 3;
        public static final int createAndGo = 4;
        public static final int createAndWait = 5;
        public static final int destroy = 6;
    }

    /**
     * Numeric codes for the two resource kinds; the resource table itself stores the type as text,
     * and the listeners treat only the exact string "sensor" as a sensor.
     */
    public static final class M2mResourceTypeEnum {
        public static final int Sensor = 0;
        public static final int Actuator = 1;
    }

    /**
     * Resource row indexes are implied-length strings of 1 to 32 bytes; the constructor's single
     * sub-identifier indexes {1}, {2} and so on each form a one-byte string within that range.
     */
    private static MOTableSubIndex[] m2mResourceEntryIndexes = new MOTableSubIndex[] {
            moFactory.createSubIndex(null,
                    SMIConstants.SYNTAX_OCTET_STRING, 1, 32)
    };
    private static MOTableIndex m2mResourceEntryIndex =
            moFactory.createIndex(m2mResourceEntryIndexes,
                    true);

    /**
     * Set once by createM2mResourceEntry and compared by reference in both listeners to pick the
     * resource branch.
     */
    private MOTable m2mResourceEntry;
    private MOMutableTableModel m2mResourceEntryModel;

    private OctetString context;
	private Properties m2mMIBConfig;
	/**
	 * Reset to null by the public constructor; stays null unless setProxy is called, and commit
	 * then skips the proxy call.
	 */
	private Proxy proxy;
    /**
     * Used by both row listeners; rowStatusChanged dereferences it on every commit-phase
     * activation or deactivation, so setSimulatedSensors must run before rows are activated.
     */
    private SimulatedSensorActuator simulator;
    /**
     * Read only by M2mSmartM3Status.commit, which calls into it on every SET of the status scalar.
     */
    private P2pM2mEvbeTix smartM3EvbeTix;
	private CoAPClientServer coapClientServer;

//  It is not ideal that we need a method to allow the simulator to be set
    public void setSimulatedSensors(SimulatedSensorActuator simulator){
        // Called from outside after construction, which is why rows added by the constructor are
        // never forwarded to the simulator.
        this.simulator = simulator;
    }

    /**
     * Must be set before the first SNMP SET of the SmartM3 status scalar, since commit calls into
     * it without a null check.
     */
    public void setSmartM3EvbeTix(P2pM2mEvbeTix smartM3EvbeTix){
        this.smartM3EvbeTix = smartM3EvbeTix;
    }

	public void setCoAPClientServer(CoAPClientServer coapClientServer){
		this.coapClientServer = coapClientServer;
	}

	/**
	 * Optional; when set, enabling SmartM3 status ends by asking it to fetch resources.
	 */
	public void setProxy(Proxy proxy){
		this.proxy = proxy;
	}
    //log stuff
    private Map loggerNames2Index = new WeakHashMap();
    /**
     * Incremented once for each association row the row factory creates.
     */
    private int nextLoggerIndex = 1;

    /**
     * Constructs an M2M MIB
     *
     */


    //TODO -> remove and/or adapt this constructor
    private M2mMib() {
        // Builds the parts that need no configuration: m2mNodeAttached starts at 0 and accepts 0
        // or 1, and m2mSensorThreshold starts at Integer32's default of 0. Both tables are created
        // here, so the public constructor can add configured rows to them.
        m2mNodeAttached = new EnumeratedScalar(oidM2mNodeAttached, MOAccessImpl.ACCESS_READ_WRITE,
                new Integer32(0),
                new int[] {0, 1});
        m2mSensorThreshold = new MOScalar(oidM2mSensorThreshold, MOAccessImpl.ACCESS_READ_WRITE, new Integer32());
        createM2mAssociationEntry();
        createM2mResourceEntry();
    }

    public M2mMib(Properties m2mMIBConfig) {
        // Must come first: the resource table has to exist before the loop below adds configured
        // rows to it.
        this();
        context = new OctetString();

        this.m2mMIBConfig = m2mMIBConfig;
        // -1 marks a node type that was never configured and is tested after the loop; status
        // defaults to 0 (Disabled) and the name to the empty string.
        int myNodeType=-1, mySmartM3Status=0;
        String myNodeName="", myResourceName=null, myResourceType=null;
		proxy=null;

		// Incremented before each use, so the first configured resource gets row index {1}, the
		// second {2}, and so on.
		int myResourceEntryRowIndex=0;

        // Properties is a Hashtable, so entries come in hash order rather than file order, and row
        // numbers follow that order.
        for (Iterator it = m2mMIBConfig.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String key = (String) entry.getKey();
			// Matched by key prefix, so a key that merely begins with this dotted OID also counts;
			// when a key repeats a scalar, the last one iterated wins.
			if(key.startsWith("snmp4j.m2mMIBConfig.1.3.6.1.4.1.4976.10.1.1.42.3.1.1.0")){
				myNodeName=new String(entry.getValue().toString());
			}
			else if(key.startsWith("snmp4j.m2mMIBConfig.1.3.6.1.4.1.4976.10.1.1.42.3.1.2.0")){
				// A value that is not a decimal integer throws NumberFormatException, which aborts
				// the constructor.
				myNodeType=new Integer(entry.getValue().toString());
			}
			else if(key.startsWith("snmp4j.m2mMIBConfig.1.3.6.1.4.1.4976.10.1.1.42.3.1.7.0")){
				mySmartM3Status=new Integer(entry.getValue().toString());
			}
			else if(key.startsWith("snmp4j.m2mMIBConfig.1.3.6.1.4.1.4976.10.1.1.42.3.1.6")){
				// value format: "<resource name>,<resource type>"
				String[] myResourceNameAndType= new String(entry.getValue().toString()).split(",");
				// The value is split on commas with no trimming: "temp1,sensor" gives name "temp1"
				// and type "sensor", but "temp1, sensor" gives type " sensor", which the listeners
				// then treat as an actuator. A value without a comma throws
				// ArrayIndexOutOfBoundsException on the next line.
				myResourceName=myResourceNameAndType[0];
                myResourceType=myResourceNameAndType[1];

				myResourceEntryRowIndex++;

				// Values follow the column indexes (name, type, RowStatus); 1 is RowStatus active.
				Variable[] vars = { 
                new OctetString(myResourceName),
                new OctetString(myResourceType),
                new Integer32(1) };

        		// createRow goes through M2mResourceEntryRowFactory, and addRow raises an ADD
        		// event to rowChanged; simulator and coapClientServer are still null here, so
        		// rowChanged does not forward these rows.
        		MOTableRow row = getM2mResourceEntry().createRow(new OID(new int[] {myResourceEntryRowIndex}), vars);
        		getM2mResourceEntry().addRow(row); 
			}

		}

        System.out.println("Node Name in MIB file is : \""+myNodeName+"\"");

//      Mandatory Node type. Crash with error if not set
        if (myNodeType==-1) {
            System.out.println("[SNMP] The default properties file does not specify mandatory Node-type. Exiting...");
            LOGGER.error("The default properties file does not specify mandatory Node-type.Exiting...");
            System.exit(-1);
        }

        // Both scalars are built after the loop because their initial values come from the
        // configuration; the validators attached here accept any value, leaving range checks to
        // isValueOK.
        m2mNodeType = new M2mNodeType(oidM2mNodeType, MOAccessImpl.ACCESS_READ_WRITE, myNodeType);
        m2mNodeType.addMOValueValidationListener(new M2mNodeTypeValidator());

        m2mSmartM3Status = new M2mSmartM3Status(oidM2mSmartM3Status, MOAccessImpl.ACCESS_READ_WRITE, mySmartM3Status);
        m2mSmartM3Status.addMOValueValidationListener(new M2mSmartM3StatusValidator());

        // Wraps the configured name, or the empty string when no name key was present.
        m2mNodeName = new DisplayStringScalar(oidM2mNodeName, MOAccessImpl.ACCESS_READ_WRITE,
                new OctetString(myNodeName));

    }

    /**
     * Registers the objects one by one, so a DuplicateRegistrationException part way leaves the
     * earlier ones registered.
     */
    public void registerMOs(MOServer server, OctetString context)
            throws DuplicateRegistrationException {
        server.register(m2mNodeName, context);
        server.register(m2mNodeType, context);
        server.register(m2mNodeAttached, context);
        server.register(m2mSensorThreshold, context);
        server.register(m2mAssociationEntry, context);
        server.register(m2mResourceEntry, context);
        server.register(m2mSmartM3Status, context);
    }

    /**
     * Mirrors registerMOs, removing the same seven objects from the given context.
     */
    public void unregisterMOs(MOServer server, OctetString context) {
        server.unregister(m2mNodeName, context);
        server.unregister(m2mNodeType, context);
        server.unregister(m2mNodeAttached, context);
        server.unregister(m2mSensorThreshold, context);
        server.unregister(m2mAssociationEntry, context);
        server.unregister(m2mResourceEntry, context);
        server.unregister(m2mSmartM3Status, context);
    }


    /**
     * Node-specific methods
     *
     */

    public OctetString getm2mNodeName(){
        // The node name scalar is a DisplayStringScalar, so its value is an OctetString.
        return (OctetString) m2mNodeName.getValue();
    }

    public void setm2mNodeName(OctetString nodeName){
        // Sets the value directly, without the validation an SNMP SET goes through.
        m2mNodeName.setValue(nodeName);
    }
    
    //TODO -> configure the input with specift node types and node attached statuses
        public class M2mNodeType extends EnumeratedScalar {
    
            M2mNodeType(OID oid, MOAccess access, int myNodeType) {
                // Restricts the scalar to the four node type codes and starts it at the configured
                // value.
                super(oid, access, new Integer32(myNodeType), new int[] {0, 1, 2, 3});
            }
    
    
            public Variable getValue() {
                LOGGER.debug(".......... M2mNodeType getValue called");
                Variable v = super.getValue();
                // Returns a copy, so a caller that changes the returned Variable does not change
                // the stored value.
                return (Variable) v.clone();
            }
    
    
            public void commit(SubRequest request) {
                LOGGER.debug(".......... M2mNodeType commit called");
                Integer32 newValue = (Integer32) request.getVariableBinding().getVariable();
				// isValueOK rejects anything outside 0 to 3 in the prepare phase, so the default
				// branch here only marks commit-failed for a value that reached commit without
				// that check.
				switch (newValue.getValue()){
					case 0: break;		//MCN
					case 1: break;		//PN
					case 2: break;		//LN
					case 3: break;		//WN
					default: { 
						request.getRequest().setErrorStatus(SnmpConstants.SNMP_ERROR_COMMIT_FAILED);
						break;
						}
				}
                super.commit(request);
            }
    
    
            public void cleanup(SubRequest request) {
                LOGGER.debug(".......... M2mNodeType cleanup called");
                super.cleanup(request);
            }
    
    
            /**
             * Values 0 to 3 go on to EnumeratedScalar's own check; any other integer is answered
             * with wrongValue.
             */
            public int isValueOK(SubRequest request) {
                LOGGER.debug(".......... M2mNodeType isValueOK called");
                Variable newValue = request.getVariableBinding().getVariable();
                switch (((Integer32) newValue).getValue()){
                        case 0: return super.isValueOK(request);	//m2mNodeType MCN
                        case 1: return super.isValueOK(request);	//m2mNodeType PN
                        case 2: return super.isValueOK(request);	//m2mNodeType LN
                        case 3: return super.isValueOK(request);	//m2mNodeType WN
                        default: return SnmpConstants.SNMP_ERROR_WRONG_VALUE;
                        }
            }
        }

	public int getm2mNodeType(){
		// Reads the current value through the cloning getValue and converts it to an int.
		return m2mNodeType.getValue().toInt();
	}

    public class M2mSmartM3Status extends EnumeratedScalar {

        M2mSmartM3Status(OID oid, MOAccess access, int mySmartM3Status) {
            // Restricts the scalar to 0 and 1 and starts it at the configured status.
            super(oid, access, new Integer32(mySmartM3Status), new int[] {0, 1});
        }


        public Variable getValue() {
            Variable v = super.getValue();
            // Returns a copy so callers cannot change the stored status through the returned
            // object.
            return (Variable) v.clone();
        }


        /**
         * Switching to 1 enables the knowledge processor and then publishes every local resource.
         * Switching to 0 disables it. smartM3EvbeTix must be set before any SET request arrives,
         * otherwise this throws NullPointerException.
         */
        public void commit(SubRequest request) {
            Integer32 newValue = (Integer32) request.getVariableBinding().getVariable();
			switch (newValue.getValue()){
				case 0:	{	//m2mSmartM3Status Disabled
					// Acts only on a change: a repeated SET of the current state neither disables
					// twice nor republishes resources.
					if(smartM3EvbeTix.isEnabled){
						smartM3EvbeTix.disable();
					}
					break;
				}
				case 1: { 	//m2mSmartM3Status Enabled
					if(!smartM3EvbeTix.isEnabled){
						smartM3EvbeTix.enable();
						//This is where the local resources (in this example in m2mResourceEntry Table)
						//are inserted in Smart-M3
						MOTable m2mResourceTable=getM2mResourceEntry();

						// Rows are visited by index {1}, {2}, {3}, ... until the first index with
						// no row; with rows {1}, {2} and {4}, only the first two are published,
						// and rows created over SNMP with other index strings are not visited.
						int rowCounter=1;
						String resourceName, resourceType, localNodeName=getm2mNodeName().toString();

						for (Variable resource=m2mResourceTable.getValue(new OID(new int[] {rowCounter}),0);
								resource!=null;
								resource=m2mResourceTable.getValue(new OID(new int[] {rowCounter}),0)){
							resourceName=resource.toString();
							// Column 0 holds the resource name and column 1 its type, following
							// idxM2mResourceName and idxM2mResourceType.
							resource=m2mResourceTable.getValue(new OID(new int[] {rowCounter}),1);
							resourceType=resource.toString();
							// Every resource is sent with the local node name and the same two
							// fixed string literals.
							smartM3EvbeTix.insertResources(localNodeName,resourceName,"The resource description goes here",resourceType,"60.21,24.66,30.0");		
							rowCounter++;
						}
						// Runs only after all resources have been inserted.
						if (proxy!=null){
							proxy.getSmartM3ResourcesFromLN();
						}
					}
					break;
				}
				default: { 
					request.getRequest().setErrorStatus(SnmpConstants.SNMP_ERROR_COMMIT_FAILED);
					break;
					}
			}
            super.commit(request);
        }


        public void cleanup(SubRequest request) {
            super.cleanup(request);
        }


        /**
         * Accepts 0 and 1 through the superclass check and answers any other integer with
         * wrongValue.
         */
        public int isValueOK(SubRequest request) {
            Variable newValue = request.getVariableBinding().getVariable();
            switch (((Integer32) newValue).getValue()){
                    case 0: return super.isValueOK(request);	//m2mSmartM3Status Disabled
                    case 1: return super.isValueOK(request);	//m2mSmartM3Status Enabled
                    default: return SnmpConstants.SNMP_ERROR_WRONG_VALUE;
                    }
        }
    }

    public MOScalar getM2mSmartM3Status(){
        return m2mSmartM3Status;
    }

    static class M2mAssociationSensorValidator implements MOValueValidationListener {

        public void validate(MOValueValidationEvent validationEvent) {
            // the value has been typed to Integer32 by the column
            Variable newValue = validationEvent.getNewValue();
            // Any value outside 1 to 8 is marked wrongValue, for example 9 or 0.
            int v = ((Integer32) newValue).getValue();
            if ((v < 1) ||
                (v > 8)) {
                validationEvent.setValidationStatus(SnmpConstants
                        .SNMP_ERROR_WRONG_VALUE);
            }
        }
    }

    static class M2mNodeTypeValidator implements MOValueValidationListener {

        /**
         * Registered on the node type scalar by the constructor; it leaves the validation status
         * unchanged, so range checking falls to M2mNodeType.isValueOK.
         */
        public void validate(MOValueValidationEvent validationEvent) {
            // for now, no validation
            Variable newValue = validationEvent.getNewValue();
        }
    }

    static class M2mSmartM3StatusValidator implements MOValueValidationListener {

        /**
         * Registered on the SmartM3 status scalar and, like the node type validator, leaves the
         * status unchanged.
         */
        public void validate(MOValueValidationEvent validationEvent) {
            // for now, no validation
            Variable newValue = validationEvent.getNewValue();
        }
    }


    /**
     * M2M Association Table Access Methods
     *
     */
    public MOTable getM2mAssociationEntry() {
        return m2mAssociationEntry;
    }

    private void createM2mAssociationEntry() {
        // Five slots, one per idx constant from 0 to 4.
        MOColumn[] m2mAssociationEntryColumns = new MOColumn[5];

        // Each text column is read-create with an empty default, and the true flag lets it change
        // while the row is in service.
        m2mAssociationEntryColumns[idxM2mAssociationSensorHost] =
                new DisplayString(colM2mAssociationSensorHost,
                        MOAccessImpl.ACCESS_READ_CREATE,
                        new OctetString(""), true);


        m2mAssociationEntryColumns[idxM2mAssociationSensor] =
                new DisplayString(colM2mAssociationSensor,
                        MOAccessImpl.ACCESS_READ_CREATE,
                        new OctetString(""), true);

        m2mAssociationEntryColumns[idxM2mAssociationActuatorHost] =
                new DisplayString(colM2mAssociationActuatorHost,
                        MOAccessImpl.ACCESS_READ_CREATE,
                        new OctetString(""), true);

        m2mAssociationEntryColumns[idxM2mAssociationActuator] =
                new DisplayString(colM2mAssociationActuator,
                        MOAccessImpl.ACCESS_READ_CREATE,
                        new OctetString(""), true);

        m2mAssociationEntryColumns[idxM2mAssociationRowStatus] =
                new RowStatus(colM2mAssociationRowStatus);
        // Limits RowStatus SETs to the six defined values before the RowStatus column handles the
        // state transition.
        ValueConstraint m2mAssociationRowStatusVC = new EnumerationConstraint(
                new int[] { 1, 2, 3, 4, 5, 6 });
        ((MOMutableColumn) m2mAssociationEntryColumns[idxM2mAssociationRowStatus]).
                addMOValueValidationListener(new ValueConstraintValidator(m2mAssociationRowStatusVC));

        // The custom row factory makes every row an M2mAssociationEntryRow, which the casts in
        // both listeners depend on.
        m2mAssociationEntryModel = new DefaultMOMutableTableModel();
        m2mAssociationEntryModel.setRowFactory(new M2mAssociationEntryRowFactory());
        m2mAssociationEntry =
                moFactory.createTable(oidM2mAssociationEntry,
                        m2mAssociationEntryIndex,
                        m2mAssociationEntryColumns,
                        m2mAssociationEntryModel);
        ((RowStatus) m2mAssociationEntry.
                getColumn(idxM2mAssociationRowStatus)).
                addRowStatusListener(this);
        // This object becomes both the RowStatus listener and the row listener; both handlers work
        // out which table an event came from by comparing it with the stored table fields.
        m2mAssociationEntry.addMOTableRowListener(this);
    }


    public class M2mAssociationEntryRow extends DefaultMOMutableRow2PC {

        public M2mAssociationEntryRow(OID index, Variable[] values) {
            // Values are indexed by the idx constants, in the same order as the column array.
            super(index, values);
        }

        public OctetString getM2mAssociationSensorHost() {
            LOGGER.debug(".......... Table SensorHost get called");
            return (OctetString)getValue(idxM2mAssociationSensorHost);
        }

        public void setM2mAssociationSensorHost(OctetString newValue) {
            LOGGER.debug(".......... Table SensorHost set called");
            setValue(idxM2mAssociationSensorHost, newValue);
        }

        public OctetString getM2mAssociationSensor() {
            return (OctetString)getValue(idxM2mAssociationSensor);
        }

        public void setM2mAssociationSensor(OctetString newValue) {
            setValue(idxM2mAssociationSensor, newValue);
        }

        public OctetString getM2mAssociationActuatorHost() {
            return (OctetString)getValue(idxM2mAssociationActuatorHost);
        }

        public void setM2mAssociationActuatorHost(OctetString newValue) {
            setValue(idxM2mAssociationActuatorHost, newValue);
        }

        public OctetString getM2mAssociationActuator() {
            return (OctetString)getValue(idxM2mAssociationActuator);
        }

        public void setM2mAssociationActuator(OctetString newValue) {
            setValue(idxM2mAssociationActuator, newValue);
        }

        public OctetString getM2mAssociationRowStatus() {
            return (OctetString)getValue(idxM2mAssociationRowStatus);
        }

        public void setM2mAssociationRowStatus(OctetString newValue) {
            setValue(idxM2mAssociationRowStatus, newValue);
        }
    }

    class M2mAssociationEntryRowFactory
            extends DefaultMOMutableRow2PCFactory {

        /**
         * Synchronized on the factory; returns M2mAssociationEntryRow so the listener casts
         * succeed.
         */
        public synchronized DefaultMOMutableRow2PC createRow(OID index, Variable[] values)
                throws UnsupportedOperationException {
            LOGGER.debug(".......... M2mAssociationEntryRowFactory createRow " +
                    "called with id " +
                    index.toString());

            int rowLoggerIndex = nextLoggerIndex++;
            M2mAssociationEntryRow row = new M2mAssociationEntryRow(index,
                    values);
            return row;
        }

        /**
         * Releasing a row needs no work beyond the log entry.
         */
        public synchronized void freeRow(DefaultMOMutableRow2PC row) {
            LOGGER.debug(".......... M2mAssociationEntryRowFactory freeRow called");
        }
    }


    /**
     * M2M Resource Table Access Methods
     *
     */
    public MOTable getM2mResourceEntry() {
        return m2mResourceEntry;
    }

    private void createM2mResourceEntry() {
        // Three slots for name, type and RowStatus.
        MOColumn[] m2mResourceEntryColumns = new MOColumn[3];

        m2mResourceEntryColumns[idxM2mResourceName] =
                new DisplayString(colM2mResourceName,
                        MOAccessImpl.ACCESS_READ_CREATE,
                        new OctetString(""), true);

        m2mResourceEntryColumns[idxM2mResourceType] =
                new DisplayString(colM2mResourceType,
                        MOAccessImpl.ACCESS_READ_CREATE,
                        new OctetString(""), true);

        // RowStatus is last, matching idxM2mResourceRowStatus 2; the enumeration constraint below
        // accepts values 1 to 6.
        m2mResourceEntryColumns[idxM2mResourceRowStatus] =
                new RowStatus(colM2mResourceRowStatus);
        ((MOMutableColumn) m2mResourceEntryColumns[idxM2mResourceRowStatus]).
                addMOValueValidationListener(new ValueConstraintValidator(
                        new EnumerationConstraint(
                                new int[] { 1, 2, 3, 4, 5, 6 })));

        m2mResourceEntryModel = new DefaultMOMutableTableModel();
        // Yields M2mResourceEntryRow objects, which the constructor's configured rows and both
        // listeners rely on.
        m2mResourceEntryModel.setRowFactory(new M2mResourceEntryRowFactory());
        m2mResourceEntry =
                moFactory.createTable(oidM2mResourceEntry,
                        m2mResourceEntryIndex,
                        m2mResourceEntryColumns,
                        m2mResourceEntryModel);
        ((RowStatus) m2mResourceEntry.
                getColumn(idxM2mResourceRowStatus)).
                addRowStatusListener(this);
        // Same listener wiring as the association table, so one pair of handlers serves both
        // tables.
        m2mResourceEntry.addMOTableRowListener(this);
    }


    public class M2mResourceEntryRow extends DefaultMOMutableRow2PC {

        /**
         * Values follow the resource column indexes: name, type, RowStatus.
         */
        public M2mResourceEntryRow(OID index, Variable[] values) {
            super(index, values);
        }

        public OctetString getM2mResourceName() {
            return (OctetString)getValue(idxM2mResourceName);
        }

        public void setM2mResourceName(OctetString newValue) {
            setValue(idxM2mResourceName, newValue);
        }

        public OctetString getM2mResourceType() {
            return (OctetString)getValue(idxM2mResourceType);
        }

        public void setM2mResourceType(OctetString newValue) {
            setValue(idxM2mResourceType, newValue);
        }

        public OctetString getM2mResourceRowStatus() {
            return (OctetString)getValue(idxM2mResourceRowStatus);
        }

        public void setM2mResourceRowStatus(OctetString newValue) {
            setValue(idxM2mResourceRowStatus, newValue);
        }
    }

    class M2mResourceEntryRowFactory
            extends DefaultMOMutableRow2PCFactory {

        public synchronized DefaultMOMutableRow2PC createRow(OID index, Variable[] values)
                throws UnsupportedOperationException {
            // Every resource row, from the constructor or from SNMP, is created here.
            M2mResourceEntryRow row = new M2mResourceEntryRow(index, values);
            LOGGER.debug(".......... M2mResourceEntryRowFactory createRow called" +
                    index.toString());
            return row;
        }

        public synchronized void freeRow(DefaultMOMutableRow2PC row) {
            // Nothing is released; the call is only logged.
            LOGGER.debug(".......... M2mResourceEntryRowFactory freeRow called");
        }
    }



    public void rowStatusChanged(RowStatusEvent event) {

            LOGGER.debug(".......... rowStatusChanged called");

            // Each table's branch does nothing in the deniable prepare phase and acts only in the
            // commit phase, once the change can no longer be vetoed.
            if(event.getTable().equals(m2mResourceEntry)){
                if (event.isDeniable()) {
                    if (event.isRowActivated()) {
                        M2mResourceEntryRow row =
                                    (M2mResourceEntryRow) event.getRow();
                    }
                }
                else {
                    if (event.isRowActivated()) {
                        LOGGER.debug("..........                           activated commit  phase (for resource)");
                        M2mResourceEntryRow row =
                                (M2mResourceEntryRow) event.getRow();
                        OctetString resourceType=row.getM2mResourceType();
                        OctetString resourceName=row.getM2mResourceName();
						// The type must equal "sensor" exactly: "Sensor" or " sensor" goes to the
						// else branch and is added as an actuator and a CoAP display.
						if(resourceType.toString().equals("sensor")){
                            simulator.addSensor(resourceName.toString());
							coapClientServer.addSensor(resourceName.toString());
                        }
                        else {
                            simulator.addActuator(resourceName.toString());
							coapClientServer.addDisplay(resourceName.toString());
                        }
                    }
                    else if (event.isRowDeactivated()) {
                        LOGGER.debug("..........                           deactivated commit  phase (for resource)");
                        M2mResourceEntryRow row =
                                (M2mResourceEntryRow) event.getRow();
                        OctetString resourceType=row.getM2mResourceType();
                        OctetString resourceName=row.getM2mResourceName();
                        if(resourceType.toString().equals("sensor")){
                            simulator.rmSensor(resourceName.toString());
							// CoAP removal uses rmResource for both kinds, while the simulator
							// distinguishes sensors from actuators by the same exact string test.
							coapClientServer.rmResource(resourceName.toString()); 
                        }
                        else {
                            simulator.rmActuator(resourceName.toString());
							coapClientServer.rmResource(resourceName.toString());
                        }
                    }
                }
            }

            else if (event.getTable().equals(m2mAssociationEntry)){
                if (event.isDeniable()) {
                    if (event.isRowActivated()) {
                        M2mAssociationEntryRow row =
                                    (M2mAssociationEntryRow) event.getRow();
                    }
                }
                else {
                    if (event.isRowActivated()) {
                        LOGGER.debug("..........                           activated commit  phase (for association)");
                        M2mAssociationEntryRow row =
                                (M2mAssociationEntryRow) event.getRow();
                        // The association links a sensor name to an actuator host and actuator
                        // name; the sensor host column is not passed on.
                        OctetString sensor=row.getM2mAssociationSensor();
                        OctetString actNode=row.getM2mAssociationActuatorHost();
                        OctetString actName=row.getM2mAssociationActuator();
                        simulator.setSensorActuatorAssociation(sensor.toString(), actNode.toString(), actName.toString());
                    }
                    else if (event.isRowDeactivated()) {
                        LOGGER.debug("..........                           deactivated commit  phase (for association)");
                        M2mAssociationEntryRow row =
                                (M2mAssociationEntryRow) event.getRow();
                        // Clearing needs only the sensor name, the key the association was set
                        // under.
                        OctetString sensor=row.getM2mAssociationSensor();
                        simulator.resetSensorActuatorAssociation(sensor.toString());
                    }
                }

            }
    }




    /**
     * This handler also runs for rows added directly through addRow, including the configured rows
     * from the constructor. Only added rows reach the simulator and the CoAP server from here,
     * and only once simulator and coapClientServer are set. A row that also gets
     * activated through RowStatus may be added twice.
     */
    public void rowChanged(MOTableRowEvent event) {
        LOGGER.debug(".......... rowChanged called");

        // For resources only ADD events in the commit phase are forwarded, and only when both
        // collaborators are set; the ADD events the constructor fires see both still null, so
        // those rows are skipped.
        if(event.getTable().equals(m2mResourceEntry)){
			if(event.getRow()!=null){
				if (event.isDeniable()) {
					LOGGER.debug(".......... "+
						"                           activated " +
						"prepare  phase (for resource)");
				}
				else if (event.getType() == MOTableRowEvent.ADD
						&& simulator != null && coapClientServer != null) {
					LOGGER.debug(".......... "+
						"                           activated " +
						"commit  phase (for resource)");
					M2mResourceEntryRow row =
								(M2mResourceEntryRow) event.getRow();
					OctetString resourceName=row.getM2mResourceName();
					OctetString resourceType=row.getM2mResourceType();
					if(resourceType.toString().equals("sensor")){
						simulator.addSensor(resourceName.toString());
						coapClientServer.addSensor(resourceName.toString());
					}
					else {
						simulator.addActuator(resourceName.toString());
						coapClientServer.addDisplay(resourceName.toString());
					}
				}
			}
		}

        else if (event.getTable().equals(m2mAssociationEntry)){
			// Unlike the resource branch, this acts on commit-phase events of any type, not only
			// ADD.
			if(event.getRow()!=null){
				LOGGER.debug(".......... "+
				" The type of event is " + new Integer32(event.getType()).toString());
				if (event.isDeniable()) {
					LOGGER.debug(".......... "+
						"                           activated " +
						"prepare  phase (for association)");
				}
				else {
					LOGGER.debug(".......... "+
						"                           activated " +
						"commit  phase (for association)");

					M2mAssociationEntryRow row =
								(M2mAssociationEntryRow) event.getRow();
					OctetString sensor=row.getM2mAssociationSensor();
					// The stored association is re-applied only when the simulator already reports
					// one for this sensor name; otherwise the row change leaves the simulator
					// untouched until the row is activated through RowStatus.
					if(simulator.isAssociationPresent(sensor.toString())){
						OctetString actNode=row.getM2mAssociationActuatorHost();
						OctetString actName=row.getM2mAssociationActuator();
						simulator.setSensorActuatorAssociation(sensor.toString(), actNode.toString(), actName.toString());
					}
				} 
			}
		}
    }
}
