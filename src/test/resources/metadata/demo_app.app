<?xml version="1.0" encoding="UTF-8"?>
<DeployApp><Number>demo_app</Number><Menus><Menu>Demo menu</Menu></Menus></DeployApp>
