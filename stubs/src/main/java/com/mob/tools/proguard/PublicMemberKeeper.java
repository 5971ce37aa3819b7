/* Stand-in for the helper SDK's marker interface (no registry serves that SDK): it only marks classes whose public members are kept. */
package com.mob.tools.proguard;

public interface PublicMemberKeeper {
}
