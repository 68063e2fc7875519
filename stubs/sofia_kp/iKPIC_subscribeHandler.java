/*
 * Stand-in for the interface of the same name in the Smart-M3 Java KP library "sofia_kp" (no registry
 * serves it): the callback a KPICore calls with each SSAP indication of a subscription.
 */
package sofia_kp;

public interface iKPIC_subscribeHandler {
	void kpic_SIBEventHandler(String xml);
}
