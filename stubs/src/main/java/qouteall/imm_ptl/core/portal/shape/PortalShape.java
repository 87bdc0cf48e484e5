// Stand-in for Immersive Portals' PortalShape: the outline of a portal's surface.
package qouteall.imm_ptl.core.portal.shape;

public interface PortalShape {}
