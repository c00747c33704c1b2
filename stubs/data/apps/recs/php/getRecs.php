{"gjrecs":[
 {"appTitle":"Sample","appDesc":"A small sample app.","appIcon":"http://client.example/icons/app1.png","appProdPageUrl":"http://m.appstore.example/apps/sample"},
 {"appTitle":"Notes","appDesc":"Quick notes.","appIcon":"http://client.example/icons/app2.png","appProdPageUrl":"http://m.appstore.example/apps/notes"}
]}
