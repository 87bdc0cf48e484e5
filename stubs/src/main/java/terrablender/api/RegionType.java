// Stand-in for TerraBlender's RegionType: overworld or nether regions.
package terrablender.api;

public enum RegionType { OVERWORLD, NETHER }
