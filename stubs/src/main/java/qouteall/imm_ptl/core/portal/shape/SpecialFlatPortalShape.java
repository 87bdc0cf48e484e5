// Stand-in for Immersive Portals' SpecialFlatPortalShape: a flat portal shaped by a 2D mesh.
package qouteall.imm_ptl.core.portal.shape;

import qouteall.q_misc_util.my_util.Mesh2D;

public record SpecialFlatPortalShape(Mesh2D mesh) implements PortalShape {}
