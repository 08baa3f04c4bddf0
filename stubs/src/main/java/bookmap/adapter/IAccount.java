// Stand-in for the .NET-bridge proxy bookmap.adapter.IAccount: no members are called by this project.
package bookmap.adapter;

public interface IAccount {
}
